/*
 * Defines the request and response shapes for the current user's profile endpoints as immutable
 * records inside a non-instantiable holder class. Permissions bundles the user, organization, role
 * bindings, capabilities and data scope together with the time of the check. Usage carries totals
 * for a period with per-model call counts and a daily token Quota. Preference is the stored
 * settings view, and UpdatePreferenceRequest is its Bean Validation checked input.
 */
package com.gardatix.me;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.time.Instant;
import java.util.List;

public final class MeApi {
    private MeApi() {}

    public record Organization(String id, String name) {}

    public record User(String id, String username, String displayName) {}

    /**
     * validFrom and validTo are strings and may be null when a binding has no time bounds.
     */
    public record RoleBinding(String roleCode, String source, String validFrom, String validTo, boolean active) {}

    /**
     * effect is a string such as ALLOW or SERVER_PDP rather than a boolean, so a capability can
     * defer the final decision to the server.
     */
    public record Capability(String resourceType, String action, String effect, String reason) {}

    public record Device(String id, String name, String state, String lastSeenAt) {}

    public record Approval(String id, String state, String summary, String createdAt) {}

    public record Permissions(
            User user,
            Organization organization,
            List<RoleBinding> roleBindings,
            List<Capability> capabilities,
            String dataScope,
            List<Device> devices,
            List<Approval> approvals,
            String explanation,
            Instant checkedAt
    ) {}

    public record ModelUsage(String model, long calls) {}

    /**
     * dailyTokenLimit and remainingToday are boxed so that null can mean no limit is configured,
     * while usedToday is always a number.
     */
    public record Quota(Long dailyTokenLimit, long usedToday, Long remainingToday, boolean exceeded, String resetAt) {}

    public record Usage(
            int days,
            String periodStart,
            String periodEnd,
            long tokens,
            long tasks,
            long calls,
            long storageBytes,
            List<ModelUsage> models,
            Quota quota
    ) {}

    /**
     * Timestamp fields here are preformatted strings, not Instant values.
     */
    public record Preference(
            String theme,
            String language,
            String motion,
            String defaultExpertId,
            String defaultPermission,
            String updatedAt
    ) {}

    /**
     * Each pattern is case-sensitive, so only the exact listed values pass, for example LIGHT but
     * not light; defaultExpertId may be null or blank, and only its length is checked here.
     */
    public record UpdatePreferenceRequest(
            @NotBlank @Pattern(regexp = "SYSTEM|LIGHT|DARK") String theme,
            @NotBlank @Pattern(regexp = "zh-CN|en-US") String language,
            @NotBlank @Pattern(regexp = "FULL|REDUCED") String motion,
            @Size(max = 128) String defaultExpertId,
            @NotBlank @Pattern(regexp = "read-only|workspace-write|danger-full-access") String defaultPermission
    ) {}
}
