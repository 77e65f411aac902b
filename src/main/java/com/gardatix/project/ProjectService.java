/*
 * Manages projects and their memberships over JDBC, taking every access decision from the caller's
 * row in project_member. Most public operations check the projects feature, then resolve the
 * caller's role through memberRole, and the requireMember, requireEditor and requireOwner helpers
 * turn that into 404 or 403 errors before any write. create, update and archive end by reloading
 * the project through view, which shares its projection and mapper with list. Timestamps are
 * fixed-pattern local-time strings from now(), and membership changes also bump the project's
 * updated_at.
 */
package com.gardatix.project;

import com.gardatix.config.AppFeatures;
import com.gardatix.platform.common.BusinessException;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProjectService {

    /**
     * The pattern is fixed-width, so these strings sort chronologically when compared as text,
     * which the recent-activity comparison relies on.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final JdbcTemplate jdbcTemplate;
    private final AppFeatures features;

    public ProjectService(JdbcTemplate jdbcTemplate, AppFeatures features) {
        this.jdbcTemplate = jdbcTemplate;
        this.features = features;
    }

    /**
     * Lists the projects the caller belongs to, newest update first with id as tie-breaker. The
     * query is stripped and lowercased, so " Foo " searches for "%foo%" in the name or
     * description. A null or blank query leaves keyword empty, and the ? = '' test then matches
     * every row.
     */
    public List<ProjectApi.ProjectView> list(String userId, String query, boolean includeArchived) {
        features.require(AppFeatures.Feature.PROJECTS);
        String keyword = query == null ? "" : query.strip().toLowerCase(Locale.ROOT);
        String like = "%" + keyword + "%";
        // The clause goes between the text block, which ends with a newline, and ORDER BY. It
        // binds no parameter, so the four arguments stay aligned with the placeholders.
        String archivedClause = includeArchived ? "" : " AND p.archived = 0\n";
        return jdbcTemplate.query("""
                        SELECT p.id, p.name, p.description, p.instructions, p.owner_id, p.archived,
                               p.created_at, p.updated_at, pm.role,
                               (SELECT COUNT(*) FROM project_member m WHERE m.project_id = p.id) AS member_count,
                               (SELECT COUNT(*) FROM chat_session s WHERE s.project_id = p.id) AS task_count,
                               (SELECT MAX(s.updated_at) FROM chat_session s WHERE s.project_id = p.id) AS recent_task
                        FROM project p
                        JOIN project_member pm ON pm.project_id = p.id AND pm.user_id = ?
                        WHERE (? = '' OR lower(p.name) LIKE ? OR lower(coalesce(p.description, '')) LIKE ?)
                        """ + archivedClause
                        + "ORDER BY p.updated_at DESC, p.id DESC\n",
                projectMapper(), userId, keyword, like, like);
    }

    /**
     * Inserts the project and the caller's OWNER membership in one transaction, using a random
     * UUID id and one shared timestamp.
     */
    @Transactional
    public ProjectApi.ProjectView create(String userId, ProjectApi.CreateProjectRequest request) {
        features.require(AppFeatures.Feature.PROJECTS);
        String id = UUID.randomUUID().toString();
        String now = now();
        jdbcTemplate.update("""
                        INSERT INTO project (id, name, description, instructions, owner_id, archived, created_at, updated_at)
                        VALUES (?, ?, ?, ?, ?, 0, ?, ?)
                        """, id, request.name().strip(), optional(request.description()),
                optional(request.instructions()), userId, now, now);
        // This row must exist before view runs, because view joins project_member on the caller
        // and would otherwise report 404.
        jdbcTemplate.update("""
                        INSERT INTO project_member (project_id, user_id, role, created_at, updated_at)
                        VALUES (?, ?, 'OWNER', ?, ?)
                        """, id, userId, now, now);
        return view(userId, id);
    }

    /**
     * view fails with 404 for non-members before members and tasks run, and each of those repeats
     * the membership check.
     */
    public ProjectApi.ProjectDetail detail(String userId, String projectId) {
        features.require(AppFeatures.Feature.PROJECTS);
        ProjectApi.ProjectView project = view(userId, projectId);
        return new ProjectApi.ProjectDetail(project, members(userId, projectId), tasks(userId, projectId));
    }

    /**
     * Requires OWNER or EDITOR. Archived rows are excluded from the update, so editing an archived
     * project matches zero rows and gets the same 404 as a missing one.
     */
    @Transactional
    public ProjectApi.ProjectView update(String userId, String projectId, ProjectApi.UpdateProjectRequest request) {
        features.require(AppFeatures.Feature.PROJECTS);
        requireEditor(userId, projectId);
        int updated = jdbcTemplate.update("""
                        UPDATE project
                        SET name = ?, description = ?, instructions = ?, updated_at = ?
                        WHERE id = ? AND archived = 0
                        """, request.name().strip(), optional(request.description()),
                optional(request.instructions()), now(), projectId);
        if (updated != 1) {
            throw new BusinessException(404, "项目不存在");
        }
        return view(userId, projectId);
    }

    /**
     * Owner-only. requireOwner has already shown that the project exists, so zero updated rows
     * means it was already archived, hence 409. The reload still succeeds because view does not
     * filter on archived.
     */
    @Transactional
    public ProjectApi.ProjectView archive(String userId, String projectId) {
        features.require(AppFeatures.Feature.PROJECTS);
        requireOwner(userId, projectId);
        int updated = jdbcTemplate.update(
                "UPDATE project SET archived = 1, updated_at = ? WHERE id = ? AND archived = 0",
                now(), projectId);
        if (updated != 1) {
            throw new BusinessException(409, "项目已归档");
        }
        return view(userId, projectId);
    }

    /**
     * Any member may read the roster. Rows are ordered owner first, then editors, then everyone
     * else, each group by join time.
     */
    public List<ProjectApi.ProjectMember> members(String userId, String projectId) {
        features.require(AppFeatures.Feature.PROJECTS);
        requireMember(userId, projectId);
        return jdbcTemplate.query("""
                        SELECT user_id, role, created_at, updated_at
                        FROM project_member
                        WHERE project_id = ?
                        ORDER BY CASE role WHEN 'OWNER' THEN 0 WHEN 'EDITOR' THEN 1 ELSE 2 END, created_at
                        """,
                (resultSet, rowNum) -> new ProjectApi.ProjectMember(
                        resultSet.getString("user_id"),
                        resultSet.getString("role"),
                        resultSet.getString("created_at"),
                        resultSet.getString("updated_at")), projectId);
    }

    /**
     * Owner-only grant or role change. The role is normalised first, so " viewer " becomes VIEWER,
     * and any other value is a 400. An existing owner cannot be targeted (409), so the upsert
     * cannot demote them.
     */
    @Transactional
    public ProjectApi.ProjectMember addMember(String userId, String projectId, ProjectApi.MemberRequest request) {
        requireOwner(userId, projectId);
        String targetRole = request.role().strip().toUpperCase(Locale.ROOT);
        if (!Set.of("EDITOR", "VIEWER").contains(targetRole)) {
            throw new BusinessException(400, "成员角色不合法");
        }
        String targetUserId = request.userId().strip();
        String existingRole = memberRole(projectId, targetUserId);
        if ("OWNER".equals(existingRole)) {
            throw new BusinessException(409, "项目负责人角色不可覆盖");
        }
        String now = now();
        // Upsert on (project_id, user_id): a new user is inserted, while an existing member only
        // gets the new role and updated_at and keeps the original created_at.
        jdbcTemplate.update("""
                        INSERT INTO project_member (project_id, user_id, role, created_at, updated_at)
                        VALUES (?, ?, ?, ?, ?)
                        ON CONFLICT(project_id, user_id) DO UPDATE SET role = excluded.role, updated_at = excluded.updated_at
                        """, projectId, targetUserId, targetRole, now, now);
        updateProjectTimestamp(projectId, now);
        // created_at is read back because after an upsert it can be older than now. A member added
        // earlier and given a new role today keeps the earlier date.
        String createdAt = jdbcTemplate.queryForObject(
                "SELECT created_at FROM project_member WHERE project_id = ? AND user_id = ?",
                String.class, projectId, targetUserId);
        return new ProjectApi.ProjectMember(targetUserId, targetRole, createdAt, now);
    }

    /**
     * Owner-only. An unknown member gets 404 and the owner row cannot be removed (409). The
     * project's updated_at is then bumped.
     */
    @Transactional
    public void removeMember(String userId, String projectId, String memberUserId) {
        requireOwner(userId, projectId);
        String role = memberRole(projectId, memberUserId);
        if (role == null) {
            throw new BusinessException(404, "项目成员不存在");
        }
        if ("OWNER".equals(role)) {
            throw new BusinessException(409, "不能移除项目负责人");
        }
        jdbcTemplate.update("DELETE FROM project_member WHERE project_id = ? AND user_id = ?",
                projectId, memberUserId);
        updateProjectTimestamp(projectId, now());
    }

    /**
     * Passes for OWNER or EDITOR and returns the project id unchanged, so it can be used inline.
     * Viewers get 403, and non-members get 404 from requireMember.
     */
    public String requireCanCreateTask(String userId, String projectId) {
        features.require(AppFeatures.Feature.PROJECTS);
        String role = requireMember(userId, projectId);
        if ("OWNER".equals(role) || "EDITOR".equals(role)) {
            return projectId;
        }
        throw new BusinessException(403, "当前项目角色只能查看");
    }

    /**
     * A non-member gets the same 404 as a nonexistent project, so the two cases look alike to the
     * caller.
     */
    public String requireMember(String userId, String projectId) {
        features.require(AppFeatures.Feature.PROJECTS);
        String role = memberRole(projectId, userId);
        if (role == null) {
            throw new BusinessException(404, "项目不存在");
        }
        return role;
    }

    /**
     * Returns false instead of throwing when the user has no role in the project.
     */
    public boolean canRead(String userId, String projectId) {
        return memberRole(projectId, userId) != null;
    }

    public void requireEditorAccess(String userId, String projectId) {
        features.require(AppFeatures.Feature.PROJECTS);
        requireEditor(userId, projectId);
    }

    /**
     * Skips the feature check; update and requireEditorAccess perform it before calling this.
     */
    private void requireEditor(String userId, String projectId) {
        String role = requireMember(userId, projectId);
        if (!"OWNER".equals(role) && !"EDITOR".equals(role)) {
            throw new BusinessException(403, "当前项目角色只能查看");
        }
    }

    private void requireOwner(String userId, String projectId) {
        if (!"OWNER".equals(requireMember(userId, projectId))) {
            throw new BusinessException(403, "只有项目负责人可以执行该操作");
        }
    }

    /**
     * Returns null when no row exists. Otherwise it takes the first row, and the upsert's conflict
     * target implies (project_id, user_id) is unique.
     */
    private String memberRole(String projectId, String userId) {
        List<String> roles = jdbcTemplate.query(
                "SELECT role FROM project_member WHERE project_id = ? AND user_id = ?\n",
                (resultSet, rowNum) -> resultSet.getString(1), projectId, userId);
        return roles.isEmpty() ? null : roles.get(0);
    }

    /**
     * Uses the same projection as list for a single id. The inner join on the caller gives
     * non-members a 404, and archived projects are still returned.
     */
    private ProjectApi.ProjectView view(String userId, String projectId) {
        List<ProjectApi.ProjectView> rows = jdbcTemplate.query("""
                        SELECT p.id, p.name, p.description, p.instructions, p.owner_id, p.archived,
                               p.created_at, p.updated_at, pm.role,
                               (SELECT COUNT(*) FROM project_member m WHERE m.project_id = p.id) AS member_count,
                               (SELECT COUNT(*) FROM chat_session s WHERE s.project_id = p.id) AS task_count,
                               (SELECT MAX(s.updated_at) FROM chat_session s WHERE s.project_id = p.id) AS recent_task
                        FROM project p
                        JOIN project_member pm ON pm.project_id = p.id AND pm.user_id = ?
                        WHERE p.id = ?
                        """, projectMapper(), userId, projectId);
        if (rows.isEmpty()) {
            throw new BusinessException(404, "项目不存在");
        }
        return rows.get(0);
    }

    /**
     * Tasks are the project's chat_session rows, newest first, with id breaking ties.
     */
    private List<ProjectApi.ProjectTask> tasks(String userId, String projectId) {
        requireMember(userId, projectId);
        return jdbcTemplate.query("""
                        SELECT id, title, updated_at FROM chat_session
                        WHERE project_id = ?
                        ORDER BY updated_at DESC, id DESC
                        """,
                (resultSet, rowNum) -> new ProjectApi.ProjectTask(resultSet.getLong("id"),
                        resultSet.getString("title"), resultSet.getString("updated_at")), projectId);
    }

    private RowMapper<ProjectApi.ProjectView> projectMapper() {
        // The role column comes from the caller's own membership row, and archived is stored as
        // 0/1. A project without tasks has a null recent_task, so recentActivity falls back to
        // updated_at.
        return (resultSet, rowNum) -> {
            String recentTask = resultSet.getString("recent_task");
            String updatedAt = resultSet.getString("updated_at");
            // Latest of the project's own update and its newest task update
            String recentActivity = recentTask != null && recentTask.compareTo(updatedAt) > 0 ? recentTask : updatedAt;
            return new ProjectApi.ProjectView(
                    resultSet.getString("id"),
                    resultSet.getString("name"),
                    resultSet.getString("description"),
                    resultSet.getString("instructions"),
                    resultSet.getString("owner_id"),
                    resultSet.getLong("member_count"),
                    resultSet.getLong("task_count"),
                    recentActivity,
                    resultSet.getString("role"),
                    resultSet.getInt("archived") == 1,
                    resultSet.getString("created_at"),
                    updatedAt);
        };
    }

    /**
     * Called after membership changes so that they count as project activity in list ordering.
     */
    private void updateProjectTimestamp(String projectId, String now) {
        jdbcTemplate.update("UPDATE project SET updated_at = ? WHERE id = ?", now, projectId);
    }

    /**
     * Null or blank input becomes SQL NULL, and other text is stripped, so " notes " is stored as
     * "notes".
     */
    private static String optional(String value) {
        return value == null || value.isBlank() ? null : value.strip();
    }

    /**
     * Uses the JVM's default zone and formats the time without an offset.
     */
    private static String now() {
        return LocalDateTime.now().format(FORMATTER);
    }

}
