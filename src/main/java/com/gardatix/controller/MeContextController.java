/*
 * Builds the caller's user context from a Bearer JWT. The token is parsed by UserTokenVerifier,
 * and the subject and roles are required. Display name and organization fall back to simpler
 * values when they are missing, and administrator rights, data scope and feature flags are derived
 * from the roles and from AppFeatures. The result is returned in an envelope with a trace id.
 */
package com.gardatix.controller;

import com.gardatix.config.AppFeatures;
import com.gardatix.platform.common.BusinessException;
import com.gardatix.security.UserTokenVerifier;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;

import jakarta.servlet.http.HttpServletRequest;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 用户上下文只接受经 UserTokenVerifier 校验的 Bearer 用户令牌。
 */
@RestController
@RequestMapping("/api/me")
public class MeContextController {

    private final UserTokenVerifier tokenVerifier;
    private final String policyVersion;
    private final String authzVersion;
    private final AppFeatures features;

    public MeContextController(UserTokenVerifier tokenVerifier,
            @Value("${app.policy.version:local-dev-1}") String policyVersion,
            @Value("${app.authz.version:local-dev-1}") String authzVersion, AppFeatures features) {
        this.tokenVerifier = tokenVerifier;
        this.policyVersion = policyVersion;
        this.authzVersion = authzVersion;
        this.features = features;
    }

    @GetMapping("/context")
    public ContextEnvelope context(HttpServletRequest request) {
        // Declared final before the try so it is assigned exactly once on the success path.
        final Claims claims;
        try {
            claims = tokenVerifier.parse(bearer(request));
        } catch (JwtException | IllegalArgumentException exception) {
            throw new BusinessException(401, "用户令牌无效或身份类型不匹配。");
        }
        String username = claims.getSubject();
        List<String> roles = roles(claims);
        // A token with a subject but no usable role is rejected just as one without a subject is.
        if (username == null || username.isBlank() || roles.isEmpty()) {
            throw new BusinessException(401, "用户令牌缺少身份信息。");
        }
        // Either role name grants admin entry and data scope "ALL", and every other user gets
        // "SELF".
        boolean administrator = roles.stream().anyMatch(role -> "ADMIN".equals(role)
                || "PLATFORM_ADMIN".equals(role));
        String displayName = claims.get("displayName", String.class);
        String orgId = claims.get("orgId", String.class);
        String orgName = claims.get("orgName", String.class);
        // Fallbacks work like this: a blank displayName shows the username, a blank orgId leaves
        // the organization null, and a blank orgName shows the orgId in its place.
        UserContext context = new UserContext(
                new UserView(claims.get("uid", String.class), username,
                    displayName == null || displayName.isBlank() ? username : displayName),
                orgId == null || orgId.isBlank() ? null
                    : new OrganizationView(orgId, orgName == null || orgName.isBlank() ? orgId : orgName),
                roles, administrator ? "ALL" : "SELF", policyVersion, authzVersion, Instant.now(),
                new FeatureFlags(true, true, features.projects(), features.library(), features.experts(),
                    features.automations(), features.office()),
                administrator);
        // Echoes the caller's X-Request-Id when it is present, and otherwise generates a random
        // UUID.
        String traceId = request.getHeader("X-Request-Id");
        return new ContextEnvelope("OK", "ok", context,
            traceId == null || traceId.isBlank() ? UUID.randomUUID().toString() : traceId);
    }

    private static String bearer(HttpServletRequest request) {
        String header = request.getHeader("Authorization");
        // "Bearer " is 7 characters, so a header that holds only the prefix is rejected. The
        // remainder is trimmed before parsing.
        if (header == null || !header.startsWith("Bearer ") || header.length() <= 7) {
            throw new BusinessException(401, "缺少用户令牌。");
        }
        return header.substring(7).trim();
    }

    @SuppressWarnings("unchecked")
    private static List<String> roles(Claims claims) {
        // A non-empty roles list wins, with each entry turned into a string and blank entries
        // dropped, so ["ADMIN", ""] becomes ["ADMIN"]. A list whose entries are all blank gives an
        // empty result and does not fall back to the single role claim.
        List<?> declared = claims.get("roles", List.class);
        if (declared != null && !declared.isEmpty()) {
            return declared.stream().map(String::valueOf).filter(value -> !value.isBlank()).toList();
        }
        String role = claims.get("role", String.class);
        return role == null || role.isBlank() ? List.of() : List.of(role);
    }

    /**
     * The envelope carries its own code and message fields instead of using ApiResponse.
     */
    public record ContextEnvelope(String code, String message, UserContext data, String traceId) {}

    public record UserContext(UserView user, OrganizationView organization, List<String> roles, String dataScope,
                              String policyVersion, String authzVersion, Instant checkedAt,
                              FeatureFlags features, boolean canEnterAdmin) {}

    public record UserView(String id, String username, String displayName) {}

    public record OrganizationView(String id, String name) {}

    public record FeatureFlags(boolean taskWorkbench, boolean resultInspector, boolean projects, boolean library,
                               boolean experts, boolean automations, boolean office) {}
}
