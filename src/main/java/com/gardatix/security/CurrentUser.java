/*
 * Resolves the calling user of the current servlet request by parsing its bearer token with
 * UserTokenVerifier. The claims are cached as a request attribute, so later calls in the same
 * request skip parsing. Every failure becomes a 401 BusinessException.
 */
package com.gardatix.security;

import com.gardatix.platform.common.BusinessException;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The caller of the current HTTP request, read from its "Authorization: Bearer" token.
 */
@Component
public class CurrentUser {
    /**
     * The class-name prefix keeps this attribute key apart from other request attributes.
     */
    private static final String ATTRIBUTE = CurrentUser.class.getName() + ".claims";

    private final UserTokenVerifier tokenVerifier;

    public CurrentUser(UserTokenVerifier tokenVerifier) {
        this.tokenVerifier = tokenVerifier;
    }

    public String id() {
        // A uid claim that is missing or blank is refused even when the token itself parsed.
        String uid = claims().get("uid", String.class);
        if (uid == null || uid.isBlank()) {
            throw new BusinessException(401, "用户令牌缺少身份信息");
        }
        return uid;
    }

    public Claims claims() {
        HttpServletRequest request = request();
        if (request.getAttribute(ATTRIBUTE) instanceof Claims cached) {
            return cached;
        }
        String header = request.getHeader("Authorization");
        // The prefix check is case-sensitive: "Bearer abc" yields "abc", while "bearer abc" or
        // "Bearer " alone is refused.
        if (header == null || !header.startsWith("Bearer ") || header.substring(7).isBlank()) {
            throw new BusinessException(401, "缺少用户令牌");
        }
        try {
            Claims claims = tokenVerifier.parse(header.substring(7).trim());
            request.setAttribute(ATTRIBUTE, claims);
            return claims;
        } catch (JwtException | IllegalArgumentException exception) {
            throw new BusinessException(401, "用户令牌无效");
        }
    }

    private static HttpServletRequest request() {
        if (RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attributes) {
            return attributes.getRequest();
        }
        // Outside a servlet request there is no header to read, so this is a 401 as well.
        throw new BusinessException(401, "缺少用户令牌");
    }
}
