/*
 * Exposes projects and their membership as REST endpoints under /api/projects. Each handler passes
 * currentUser.id() as the first argument to the matching ProjectService method and wraps the
 * result in ApiResponse.ok. Request bodies marked @Valid are checked by Bean Validation before the
 * service is called. The controller keeps no state beyond its two injected collaborators.
 */
package com.gardatix.controller;

import com.gardatix.platform.common.ApiResponse;
import com.gardatix.project.ProjectApi;
import com.gardatix.project.ProjectService;
import com.gardatix.security.CurrentUser;

import jakarta.validation.Valid;

import java.util.List;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/projects")
public class ProjectController {
    private final ProjectService projectService;
    private final CurrentUser currentUser;

    public ProjectController(ProjectService projectService, CurrentUser currentUser) {
        this.projectService = projectService;
        this.currentUser = currentUser;
    }

    /**
     * query is null when the parameter is absent. includeArchived is passed as false unless the
     * client sends includeArchived=true. The list the service returns is wrapped in a ProjectList
     * record rather than returned bare.
     */
    @GetMapping
    public ApiResponse<ProjectApi.ProjectList> list(@RequestParam(required = false) String query, @RequestParam(defaultValue = "false") boolean includeArchived) {
        return ApiResponse.ok(new ProjectApi.ProjectList(projectService.list(currentUser.id(), query, includeArchived)));
    }

    @PostMapping
    public ApiResponse<ProjectApi.ProjectView> create(@Valid @RequestBody ProjectApi.CreateProjectRequest request) {
        return ApiResponse.ok(projectService.create(currentUser.id(), request));
    }

    @GetMapping("/{id}")
    public ApiResponse<ProjectApi.ProjectDetail> detail(@PathVariable String id) {
        return ApiResponse.ok(projectService.detail(currentUser.id(), id));
    }

    @PutMapping("/{id}")
    public ApiResponse<ProjectApi.ProjectView> update(@PathVariable String id, @Valid @RequestBody ProjectApi.UpdateProjectRequest request) {
        return ApiResponse.ok(projectService.update(currentUser.id(), id, request));
    }

    /**
     * Archiving is a POST on a sub-path rather than a DELETE, and it answers with the ProjectView
     * the service returns.
     */
    @PostMapping("/{id}/archive")
    public ApiResponse<ProjectApi.ProjectView> archive(@PathVariable String id) {
        return ApiResponse.ok(projectService.archive(currentUser.id(), id));
    }

    @GetMapping("/{id}/members")
    public ApiResponse<List<ProjectApi.ProjectMember>> members(@PathVariable String id) {
        return ApiResponse.ok(projectService.members(currentUser.id(), id));
    }

    /**
     * The member being added is identified by the validated MemberRequest body, while the project
     * comes from the path.
     */
    @PostMapping("/{id}/members")
    public ApiResponse<ProjectApi.ProjectMember> addMember(@PathVariable String id, @Valid @RequestBody ProjectApi.MemberRequest request) {
        return ApiResponse.ok(projectService.addMember(currentUser.id(), id, request));
    }

    /**
     * Both the project and the member to remove come from the path. The service returns nothing,
     * so the response is ApiResponse.ok(null), typed as Void.
     */
    @DeleteMapping("/{id}/members/{memberUserId}")
    public ApiResponse<Void> removeMember(@PathVariable String id, @PathVariable String memberUserId) {
        projectService.removeMember(currentUser.id(), id, memberUserId);
        return ApiResponse.ok(null);
    }
}
