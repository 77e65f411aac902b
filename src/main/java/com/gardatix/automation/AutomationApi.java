/*
 * Request and response shapes for the automation endpoints, grouped as nested records in a holder
 * class that cannot be instantiated.
 */
package com.gardatix.automation;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.util.List;

public final class AutomationApi {
    private AutomationApi() {
    }

    /**
     * Bean Validation limits field lengths and restricts triggerType and risk to fixed uppercase
     * values. The rule that a schedule is required for SCHEDULE triggers is enforced in
     * AutomationService, and a null enabled is stored as enabled.
     */
    public record CreateAutomationRequest(
            @NotBlank @Size(max = 120) String name,
            @Size(max = 2000) String description,
            @NotBlank @Pattern(regexp = "MANUAL|SCHEDULE") String triggerType,
            @Size(max = 64) String schedule,
            @NotBlank @Size(max = 20000) String prompt,
            @NotBlank @Pattern(regexp = "LOW|MEDIUM|HIGH") String risk,
            Boolean enabled) {
    }

    public record ToggleAutomationRequest(boolean enabled) {
    }

    /**
     * Only Boolean.TRUE counts as confirmation, so null and false are both treated as unconfirmed.
     */
    public record RunAutomationRequest(Boolean confirmed) {
    }

    /**
     * Timestamps are strings in the service's yyyy-MM-dd HH:mm:ss format. lastRunStatus is the
     * status of the most recent run, or null when none exists.
     */
    public record Automation(
            String id,
            String name,
            String description,
            String triggerType,
            String schedule,
            String prompt,
            String risk,
            boolean enabled,
            String nextRunAt,
            String lastRunAt,
            String lastRunStatus,
            String createdAt,
            String updatedAt) {
    }

    public record AutomationList(List<Automation> items) {
    }

    /**
     * taskId is null when the run failed before a chat session was created.
     */
    public record AutomationRun(
            String id,
            String automationId,
            String status,
            String risk,
            boolean confirmed,
            Long taskId,
            String message,
            String createdAt,
            String startedAt,
            String finishedAt) {
    }

    public record AutomationRunList(List<AutomationRun> items) {
    }
}
