/*
 * Serves the expert catalog at /api/chat/experts, but only after the experts feature check passes.
 */
package com.gardatix.controller;

import com.gardatix.config.AppFeatures;
import com.gardatix.dto.ExpertVO;
import com.gardatix.platform.common.ApiResponse;
import com.gardatix.service.ExpertCatalog;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/chat/experts")
public class ExpertController {

    private final ExpertCatalog expertCatalog;
    private final AppFeatures features;

    public ExpertController(ExpertCatalog expertCatalog, AppFeatures features) {
        this.expertCatalog = expertCatalog;
        this.features = features;
    }

    @GetMapping
    public ApiResponse<List<ExpertVO>> list() {
        // The feature check runs first, so the catalog is read only once require returns normally.
        features.require(AppFeatures.Feature.EXPERTS);
        return ApiResponse.ok(expertCatalog.list());
    }
}
