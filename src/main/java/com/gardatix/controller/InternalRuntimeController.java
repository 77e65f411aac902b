/*
 * Exposes an internal endpoint that reloads the dsh runtime after the request passes the internal
 * token check.
 */
package com.gardatix.controller;

import com.gardatix.account.InternalTokenVerifier;
import com.gardatix.harness.DshRuntime;
import com.gardatix.platform.common.ApiResponse;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/internal/runtime")
public class InternalRuntimeController {

    private final DshRuntime dshRuntime;
    private final InternalTokenVerifier internalTokenVerifier;

    public InternalRuntimeController(DshRuntime dshRuntime, InternalTokenVerifier internalTokenVerifier) {
        this.dshRuntime = dshRuntime;
        this.internalTokenVerifier = internalTokenVerifier;
    }

    @PostMapping("/reload")
    public ApiResponse<Void> reload(HttpServletRequest request) {
        // Verification has to come first so that the reload runs only for requests the verifier
        // accepts.
        internalTokenVerifier.require(request);
        dshRuntime.reload();
        return ApiResponse.ok(null);
    }
}
