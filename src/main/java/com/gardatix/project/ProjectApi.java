/*
 * Request and response records for the project endpoints, grouped in a holder class that cannot be
 * instantiated. The create and update requests carry the same validated fields. The view, member
 * and task records are plain shapes that ProjectService fills from database rows, with timestamps
 * kept as strings.
 */
package com.gardatix.project;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.util.List;

public final class ProjectApi {

    private ProjectApi() {
    }

    public record CreateProjectRequest(
            @NotBlank @Size(max = 120) String name,
            @Size(max = 2000) String description,
            @Size(max = 8000) String instructions) {
    }

    public record UpdateProjectRequest(
            @NotBlank @Size(max = 120) String name,
            @Size(max = 2000) String description,
            @Size(max = 8000) String instructions) {
    }

    /**
     * The pattern accepts only EDITOR or VIEWER, so an owner role cannot be requested through this
     * record.
     */
    public record MemberRequest(
            @NotBlank @Size(max = 128) String userId,
            @NotBlank @Pattern(regexp = "EDITOR|VIEWER") String role) {
    }

    public record ProjectList(List<ProjectView> items) {
    }

    public record ProjectDetail(ProjectView project, List<ProjectMember> members, List<ProjectTask> tasks) {
    }

    /**
     * myRole is the caller's own membership role, and recentActivity is the later of updatedAt and
     * the newest task update.
     */
    public record ProjectView(
            String id,
            String name,
            String description,
            String instructions,
            String ownerId,
            long memberCount,
            long taskCount,
            String recentActivity,
            String myRole,
            boolean archived,
            String createdAt,
            String updatedAt) {
    }

    public record ProjectMember(String userId, String role, String createdAt, String updatedAt) {
    }

    public record ProjectTask(Long id, String title, String updatedAt) {
    }
}
