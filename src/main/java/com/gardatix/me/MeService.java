/*
 * Serves the current user's own view: permissions built only from JWT claims, usage statistics and
 * quota computed with direct SQL through JdbcTemplate, and one preference row per user that is
 * read and upserted. The role list derived from the claims decides administrator status, the data
 * scope and which capabilities are listed, while feature flags gate the non-administrator
 * capabilities and the default expert setting. Usage parses the token_usage JSON stored on each
 * message into totals and per-model call counts, once for the chosen window and once for today
 * alone, to check the daily token limit. Saving preferences re-reads the stored row so the
 * response shows what the database holds.
 */
package com.gardatix.me;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.gardatix.config.AppFeatures;
import com.gardatix.platform.common.BusinessException;
import com.gardatix.service.ExpertCatalog;

import io.jsonwebtoken.Claims;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MeService {

    /**
     * Timestamps are compared as strings in SQL, so query bounds must use this same
     * second-precision layout for the ordering to hold.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final JdbcTemplate jdbcTemplate;
    private final ObjectMapper objectMapper;
    private final AppFeatures features;
    private final ExpertCatalog expertCatalog;
    /**
     * Zero means no daily limit; negative configured values are clamped to zero, so they also
     * disable the limit.
     */
    private final long dailyTokenLimit;

    public MeService(JdbcTemplate jdbcTemplate, ObjectMapper objectMapper, AppFeatures features,
                     ExpertCatalog expertCatalog, @Value("${app.usage.daily-token-limit:0}") long dailyTokenLimit) {
        this.jdbcTemplate = jdbcTemplate;
        this.objectMapper = objectMapper;
        this.features = features;
        this.expertCatalog = expertCatalog;
        this.dailyTokenLimit = Math.max(0, dailyTokenLimit);
    }

    public MeApi.Permissions permissions(String userId, Claims claims) {
        List<String> roles = roles(claims);
        boolean administrator = isAdmin(roles);
        // A blank orgId claim counts as absent and yields no organization; a blank orgName falls
        // back to the orgId as the display name.
        String orgId = text(claims.get("orgId", String.class));
        MeApi.Organization organization = orgId == null ? null : new MeApi.Organization(orgId,
                text(claims.get("orgName", String.class)) == null ? orgId : text(claims.get("orgName", String.class)));
        List<MeApi.RoleBinding> bindings = roles.stream()
                .map(role -> new MeApi.RoleBinding(role, "JWT", null, null, true)).toList();
        // Administrators get data scope ALL and everyone else SELF; devices and approvals are
        // always empty lists here.
        return new MeApi.Permissions(new MeApi.User(userId, claims.getSubject(), displayName(claims)),
                organization, bindings, capabilities(roles, administrator),
                administrator ? "ALL" : "SELF", List.of(), List.of(),
                "最终权限由服务端结合资源、设备、数据级别和审批要求计算。", Instant.now());
    }

    public MeApi.Usage usage(String userId, int days) {
        // Only these three window sizes are accepted; any other value is rejected with status 400
        // before any query runs.
        if (days != 1 && days != 7 && days != 30) {
            throw new BusinessException(400, "时间范围仅支持 1、7、30 天");
        }
        LocalDate today = LocalDate.now();
        // The window includes today, so days 7 starts six days back, and days 1 starts and ends
        // today.
        LocalDate startDay = today.minusDays(days - 1L);
        String start = startDay.atStartOfDay().format(FORMATTER);
        // The formatter drops fractions, so LocalTime.MAX is written as 23:59:59 and the inclusive
        // upper bound ends on that whole second.
        String end = today.atTime(LocalTime.MAX).format(FORMATTER);
        UsageTotals totals = loadUsage(userId, start, end);
        // A second pass over today alone feeds the quota, independent of the window picked for the
        // totals.
        UsageTotals todayTotals = loadUsage(userId, today.atStartOfDay().format(FORMATTER), end);
        long tasks = countLong("""
                SELECT COUNT(*) FROM chat_session WHERE user_id = ? AND created_at >= ? AND created_at <= ?
                """, userId, start, end);
        // Storage is not limited to the window: it sums sizes of every library item the user owns
        // that is not soft-deleted, and is 0 when there are none.
        long storage = countLong("""
                SELECT COALESCE(SUM(size_bytes), 0) FROM library_item
                WHERE owner_id = ? AND deleted_at IS NULL
                """, userId);
        Long limit = dailyTokenLimit == 0 ? null : dailyTokenLimit;
        // With a limit of 1000 and 1200 tokens used today, remaining is clamped to 0 and exceeded
        // is true; at exactly 1000 used, exceeded is already true.
        Long remaining = limit == null ? null : Math.max(0, limit - todayTotals.tokens);
        boolean exceeded = limit != null && todayTotals.tokens >= limit;
        // Reset time is the next local midnight in the server's default zone, written as an
        // ISO-8601 UTC instant.
        String resetAt = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toString();
        return new MeApi.Usage(days, startDay.toString(), today.toString(), totals.tokens, tasks,
                totals.calls, storage, totals.models.entrySet().stream()
                .map(entry -> new MeApi.ModelUsage(entry.getKey(), entry.getValue())).toList(),
                new MeApi.Quota(limit, todayTotals.tokens, remaining, exceeded, resetAt));
    }

    public MeApi.Preference preference(String userId) {
        List<MeApi.Preference> rows = jdbcTemplate.query("""
                SELECT theme, language, motion, default_expert_id, default_permission, updated_at
                FROM user_preference WHERE user_id = ?
                """, (resultSet, rowNum) -> new MeApi.Preference(
                resultSet.getString("theme"),
                resultSet.getString("language"),
                resultSet.getString("motion"),
                resultSet.getString("default_expert_id"),
                resultSet.getString("default_permission"),
                resultSet.getString("updated_at")
        ), userId);
        // With no stored row the built-in defaults are returned, with null expert and null
        // updatedAt, and nothing is written.
        return rows.isEmpty()
                ? new MeApi.Preference("SYSTEM", "zh-CN", "FULL", null, "workspace-write", null)
                : rows.get(0);
    }

    @Transactional
    public MeApi.Preference updatePreference(String userId, MeApi.UpdatePreferenceRequest request) {
        // A non-blank default expert is rejected with 404 when the experts feature is off; a blank
        // one is accepted and stored as null.
        if (!features.experts() && request.defaultExpertId() != null && !request.defaultExpertId().isBlank()) {
            throw new BusinessException(404, "当前部署未启用专家能力");
        }
        String expertId = request.defaultExpertId() == null || request.defaultExpertId().isBlank()
                ? null : request.defaultExpertId().strip();
        // The stripped id must exist in the expert catalog, otherwise the update fails with 400
        // before any write.
        if (expertId != null && !expertCatalog.exists(expertId)) {
            throw new BusinessException(400, "默认专家不存在");
        }
        String now = LocalDateTime.now().format(FORMATTER);
        // The upsert inserts the first row for a user and overwrites every column on later saves,
        // so fields not sent are not preserved.
        jdbcTemplate.update("""
                        INSERT INTO user_preference (
                            user_id, theme, language, motion, default_expert_id, default_permission, updated_at
                        ) VALUES (?, ?, ?, ?, ?, ?, ?)
                        ON CONFLICT(user_id) DO UPDATE SET
                            theme = excluded.theme, language = excluded.language, motion = excluded.motion,
                            default_expert_id = excluded.default_expert_id,
                            default_permission = excluded.default_permission, updated_at = excluded.updated_at
                        """, userId, request.theme().toUpperCase(Locale.ROOT), request.language(),
                request.motion().toUpperCase(Locale.ROOT), expertId, request.defaultPermission(), now);
        // Reading back inside the same transaction returns exactly what was stored, including the
        // new updatedAt.
        return preference(userId);
    }

    /**
     * Task read and write are granted to every caller; the rest depends on the administrator flag
     * and the feature switches.
     */
    private List<MeApi.Capability> capabilities(List<String> roles, boolean administrator) {
        List<MeApi.Capability> result = new ArrayList<>();
        result.add(capability("task", "read", "ALLOW"));
        result.add(capability("task", "write", "ALLOW"));
        // Administrators get manage on all ten resources and return early, so their list ignores
        // the feature flags.
        if (administrator) {
            for (String resource : List.of(
                    "project", "library", "expert", "automation", "model", "organization",
                    "role", "policy", "device", "audit")) {
                result.add(capability(resource, "manage", "ALLOW"));
            }
            return result;
        }
        // Write actions for non-administrators carry SERVER_PDP, leaving the decision to
        // server-side policy, while reads are plain ALLOW.
        if (features.projects()) {
            result.add(capability("project", "read", "ALLOW"));
            result.add(capability("project", "write", "SERVER_PDP"));
        }
        if (features.library()) {
            result.add(capability("library", "read", "ALLOW"));
            result.add(capability("library", "write", "SERVER_PDP"));
        }
        if (features.experts()) {
            result.add(capability("expert", "use", "ALLOW"));
        }
        if (features.automations()) {
            result.add(capability("automation", "run", "SERVER_PDP"));
        }
        return result;
    }

    private static MeApi.Capability capability(String resource, String action, String effect) {
        return new MeApi.Capability(resource, action, effect, "effect 由服务端能力与资源策略计算；客户端只读");
    }

    /**
     * Only messages with a token_usage value in sessions owned by the user and created within the
     * string bounds are read.
     */
    private UsageTotals loadUsage(String userId, String start, String end) {
        List<String> rows = jdbcTemplate.query("""
                SELECT m.token_usage FROM chat_session s
                JOIN chat_message m ON m.session_id = s.id
                WHERE s.user_id = ? AND m.token_usage IS NOT NULL
                  AND m.created_at >= ? AND m.created_at <= ?
                """, (resultSet, rowNum) -> resultSet.getString("token_usage"),
                userId, start, end);
        long tokens = 0;
        Map<String, Long> models = new LinkedHashMap<>();
        for (String tokenUsage : rows) {
            JsonNode node = parse(tokenUsage);
            if (node == null) continue;
            // A missing or non-numeric totalTokens counts as 0, and negative values are clamped to
            // 0 so they cannot reduce the total.
            tokens += Math.max(0, node.path("totalTokens").asLong(0));
            JsonNode routes = node.path("routes");
            String model = "default";
            // Only the first route names the model: provider p with model m counts under p/m, a
            // blank provider gives just m, and a blank model leaves default.
            if (routes.isArray() && !routes.isEmpty()) {
                String provider = routes.get(0).path("provider").asText("");
                String value = routes.get(0).path("model").asText("");
                if (!value.isBlank()) model = provider.isBlank() ? value : provider + "/" + value;
            }
            models.merge(model, 1L, Long::sum);
        }
        // calls is the number of rows read, so rows whose JSON fails to parse still count as calls
        // but add no tokens and no model entry.
        return new UsageTotals(tokens, rows.size(), models);
    }

    /**
     * Null, blank or malformed JSON all become null, so one bad row never fails the whole usage
     * request.
     */
    private JsonNode parse(String value) {
        if (value == null || value.isBlank()) return null;
        try { return objectMapper.readTree(value); } catch (Exception ignored) { return null; }
    }

    /**
     * A null result, for example from an aggregate with no rows, is reported as 0.
     */
    private long countLong(String sql, Object... args) {
        Long value = jdbcTemplate.queryForObject(sql, Long.class, args);
        return value == null ? 0 : value;
    }

    /**
     * A non-empty roles list claim takes precedence and its entries are stringified with blanks
     * dropped, so a list of only blanks yields an empty role list, not USER.
     */
    private static List<String> roles(Claims claims) {
        List<?> declared = claims.get("roles", List.class);
        if (declared != null && !declared.isEmpty()) {
            return declared.stream().map(String::valueOf).filter(v -> !v.isBlank()).toList();
        }
        // Without a roles list, the single role claim is used, and when it is missing or blank the
        // caller is treated as USER.
        String role = claims.get("role", String.class);
        return role == null || role.isBlank() ? List.of("USER") : List.of(role);
    }

    /**
     * Matching is exact and case-sensitive, so admin in lower case does not grant administrator
     * rights.
     */
    private static boolean isAdmin(List<String> roles) {
        return roles.stream().anyMatch(role -> "ADMIN".equals(role) || "PLATFORM_ADMIN".equals(role));
    }

    private static String displayName(Claims claims) {
        String value = text(claims.get("displayName", String.class));
        return value == null ? claims.getSubject() : value;
    }

    /**
     * Normalizes blank strings to null so callers can apply fallbacks with a single null check.
     */
    private static String text(String value) {
        return value == null || value.isBlank() ? null : value;
    }

    /**
     * models keeps first-seen insertion order from the LinkedHashMap, which becomes the order of
     * the usage response.
     */
    private record UsageTotals(long tokens, long calls, Map<String, Long> models) {}
}
