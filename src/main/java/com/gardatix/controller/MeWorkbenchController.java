/*
 * Serves the current user's permissions, usage statistics and preferences, reading and writing
 * preferences through MeService. Each call is keyed by CurrentUser's id, and the permissions call
 * also passes the caller's claims.
 */
package com.gardatix.controller;

import com.gardatix.me.MeApi;
import com.gardatix.me.MeService;
import com.gardatix.platform.common.ApiResponse;
import com.gardatix.security.CurrentUser;

import jakarta.validation.Valid;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/me")
public class MeWorkbenchController {
    private final MeService meService;
    private final CurrentUser currentUser;

    public MeWorkbenchController(MeService meService, CurrentUser currentUser) {
        this.meService = meService;
        this.currentUser = currentUser;
    }

    @GetMapping("/permissions")
    public ApiResponse<MeApi.Permissions> permissions() {
        return ApiResponse.ok(meService.permissions(currentUser.id(), currentUser.claims()));
    }

    @GetMapping("/usage")
    public ApiResponse<MeApi.Usage> usage(@RequestParam(defaultValue = "7") int days) {
        return ApiResponse.ok(meService.usage(currentUser.id(), days));
    }

    @GetMapping("/preferences")
    public ApiResponse<MeApi.Preference> preference() {
        return ApiResponse.ok(meService.preference(currentUser.id()));
    }

    @PutMapping("/preferences")
    public ApiResponse<MeApi.Preference> updatePreference(@Valid @RequestBody MeApi.UpdatePreferenceRequest request) {
        return ApiResponse.ok(meService.updatePreference(currentUser.id(), request));
    }
}
