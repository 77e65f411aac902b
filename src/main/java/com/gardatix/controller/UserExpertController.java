/*
 * Publishes the expert catalog as generic directory resources, gated by the EXPERTS feature. Both
 * endpoints call features.require before reading ExpertCatalog.list() and convert entries through
 * resource(). Skills and connectors always come back as empty lists, with fixed messages saying
 * this deployment has not connected those directories.
 */
package com.gardatix.controller;

import com.gardatix.config.AppFeatures;
import com.gardatix.dto.ExpertDirectoryVO;
import com.gardatix.dto.ExpertVO;
import com.gardatix.platform.common.ApiResponse;
import com.gardatix.platform.common.BusinessException;
import com.gardatix.service.ExpertCatalog;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/experts")
public class UserExpertController {
    private final ExpertCatalog expertCatalog;
    private final AppFeatures features;

    public UserExpertController(ExpertCatalog expertCatalog, AppFeatures features) {
        this.expertCatalog = expertCatalog;
        this.features = features;
    }

    @GetMapping
    public ApiResponse<ExpertDirectoryVO.Catalog> catalog() {
        features.require(AppFeatures.Feature.EXPERTS);
        var experts = expertCatalog.list().stream().map(this::resource).toList();
        return ApiResponse.ok(new ExpertDirectoryVO.Catalog(experts, List.of(), List.of(), "当前部署尚未接入技能目录。", "当前部署尚未接入连接器目录。"));
    }

    @GetMapping("/{id}")
    public ApiResponse<ExpertDirectoryVO.Resource> detail(@PathVariable String id) {
        features.require(AppFeatures.Feature.EXPERTS);
        // Looks up an expert by scanning the whole list for an exact, case-sensitive id match and
        // takes the first hit. If nothing matches, it answers with a 404 BusinessException.
        return ApiResponse.ok(expertCatalog.list().stream().filter(expert -> expert.id().equals(id))
                .map(this::resource).findFirst().orElseThrow(() -> new BusinessException(404, "专家不存在")));
    }

    /**
     * Only id, name, description and color come from the expert. Every entry is reported as kind
     * EXPERT, AVAILABLE, LOCAL network scope, SELF data scope, with no approval required and no
     * unavailable reason.
     */
    private ExpertDirectoryVO.Resource resource(ExpertVO expert) {
        return new ExpertDirectoryVO.Resource(expert.id(), expert.name(), expert.description(), "EXPERT", expert.color(), "AVAILABLE", "LOCAL", "SELF", false, null);
    }
}
