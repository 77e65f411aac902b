/*
 * Exposes the automation REST endpoints: list, create, enable or disable, run, and list the runs
 * of one automation. Each handler takes the caller's id from CurrentUser and passes it to
 * AutomationService together with the request data, then wraps the result in ApiResponse.ok. Only
 * the create request is bean-validated.
 */
package com.gardatix.controller;

import com.gardatix.automation.AutomationApi;
import com.gardatix.automation.AutomationService;
import com.gardatix.platform.common.ApiResponse;
import com.gardatix.security.CurrentUser;

import jakarta.validation.Valid;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/automations")
public class AutomationController {

    private final AutomationService automationService;
    private final CurrentUser currentUser;

    public AutomationController(AutomationService automationService, CurrentUser currentUser) {
        this.automationService = automationService;
        this.currentUser = currentUser;
    }

    @GetMapping
    public ApiResponse<AutomationApi.AutomationList> list() {
        return ApiResponse.ok(new AutomationApi.AutomationList(automationService.list(currentUser.id())));
    }

    @PostMapping
    public ApiResponse<AutomationApi.Automation> create(@Valid @RequestBody AutomationApi.CreateAutomationRequest request) {
        return ApiResponse.ok(automationService.create(currentUser.id(), request));
    }

    /**
     * The request body is required here, and only its enabled value reaches the service.
     */
    @PostMapping("/{id}/toggle")
    public ApiResponse<AutomationApi.Automation> toggle(@PathVariable String id,
            @RequestBody AutomationApi.ToggleAutomationRequest request) {
        return ApiResponse.ok(automationService.toggle(currentUser.id(), id, request.enabled()));
    }

    /**
     * The body is optional, so a POST with no body passes null for confirmed instead of false, and
     * the service decides what a missing confirmation means.
     */
    @PostMapping("/{id}/run")
    public ApiResponse<AutomationApi.AutomationRun> run(@PathVariable String id,
            @RequestBody(required = false) AutomationApi.RunAutomationRequest request) {
        return ApiResponse.ok(automationService.run(currentUser.id(), id, request == null ? null : request.confirmed()));
    }

    @GetMapping("/{id}/runs")
    public ApiResponse<AutomationApi.AutomationRunList> runs(@PathVariable String id) {
        return ApiResponse.ok(new AutomationApi.AutomationRunList(automationService.runs(currentUser.id(), id)));
    }
}
