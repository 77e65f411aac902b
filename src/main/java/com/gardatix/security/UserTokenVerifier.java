/*
 * Resolves a bearer token to JWT claims, first through the local JwtService and, if that fails and
 * introspection is enabled, by asking the account service at /api/auth/me whose token it is.
 * Account answers become built-up Claims held in a concurrent map keyed by the token's SHA-256
 * digest. Each cached entry lives for 30 seconds or until the token's own exp, whichever comes
 * first.
 */
package com.gardatix.security;

import com.gardatix.platform.common.ApiResponse;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientResponseException;

@Component
public class UserTokenVerifier {
    /**
     * Upper bound on reuse of an account-service answer; cacheExpiry shortens it to the token's
     * exp when that is sooner.
     */
    private static final Duration CACHE_TTL = Duration.ofSeconds(30);
    private static final int MAX_CACHE_ENTRIES = 512;

    private final JwtService localJwtService;
    private final RestClient accountClient;
    private final boolean accountIntrospectionEnabled;
    private final Clock clock;
    private final Map<String, CachedClaims> cache = new ConcurrentHashMap<>();

    @Autowired
    public UserTokenVerifier(JwtService localJwtService,
                             @Value("${app.account-base-url}") String accountBaseUrl,
                             @Value("${app.account-token-introspection:true}") boolean accountIntrospectionEnabled) {
        this(localJwtService,
                RestClient.builder().baseUrl(accountBaseUrl).build(),
                accountIntrospectionEnabled,
                Clock.systemUTC());
    }

    /**
     * Takes the HTTP client and clock directly so cache expiry can run on a supplied clock; the
     * public constructor passes a base-URL client and the UTC system clock.
     */
    UserTokenVerifier(JwtService localJwtService,
                      RestClient accountClient,
                      boolean accountIntrospectionEnabled,
                      Clock clock) {
        this.localJwtService = localJwtService;
        this.accountClient = accountClient;
        this.accountIntrospectionEnabled = accountIntrospectionEnabled;
        this.clock = clock;
    }

    /**
     * Every local JwtException or IllegalArgumentException goes to the account service, including
     * the audience and MACHINE rejections. With introspection off, the local error is rethrown
     * unchanged.
     */
    public Claims parse(String token) {
        try {
            return localJwtService.parse(token);
        } catch (JwtException | IllegalArgumentException localFailure) {
            if (!accountIntrospectionEnabled) {
                throw localFailure;
            }
            return verifyWithAccountService(token, localFailure);
        }
    }

    private Claims verifyWithAccountService(String token, RuntimeException localFailure) {
        // Null or blank tokens never reach the network; the caller gets the original local
        // failure.
        if (token == null || token.isBlank()) {
            throw localFailure;
        }
        String cacheKey = cacheKey(token);
        Instant now = clock.instant();
        CachedClaims cached = cache.get(cacheKey);
        if (cached != null && cached.expiresAt().isAfter(now)) {
            return cached.claims();
        }
        // The two-argument remove drops the entry only if it is still the stale one read above, so
        // a fresh entry stored meanwhile by another thread survives.
        if (cached != null) {
            cache.remove(cacheKey, cached);
        }

        Claims claims = fetchAccountClaims(token);
        cache.put(cacheKey, new CachedClaims(claims, cacheExpiry(token, now)));
        // Example: the 513th put triggers a sweep, and only entries whose expiry is at or before
        // now are removed.
        if (cache.size() > MAX_CACHE_ENTRIES) {
            // 超出容量时清理已过期的缓存项
            cache.entrySet().removeIf(entry -> !entry.getValue().expiresAt().isAfter(now));
        }
        return claims;
    }

    /**
     * Claims are built only from a reply with code 0 and data naming an enabled account with
     * non-blank id, username and role. displayName falls back to the username when the nickname is
     * blank.
     */
    private Claims fetchAccountClaims(String token) {
        try {
            ApiResponse<AccountUser> body = accountClient.get()
                    .uri("/api/auth/me")
                    .header("Authorization", "Bearer " + token)
                    .retrieve()
                    .body(new ParameterizedTypeReference<ApiResponse<AccountUser>>() {});
            if (body == null || body.code() != 0 || body.data() == null) {
                throw new JwtException("账号服务未返回有效身份");
            }
            AccountUser user = body.data();
            if (user.id() == null || user.id().isBlank()
                    || user.username() == null || user.username().isBlank()
                    || user.role() == null || user.role().isBlank()
                    || !user.enabled()) {
                throw new JwtException("账号身份不完整或已禁用");
            }
            return Jwts.claims()
                    .subject(user.username())
                    .add("uid", user.id())
                    .add("role", user.role())
                    .add("roles", List.of(user.role()))
                    .add("displayName", user.nickname() == null || user.nickname().isBlank()
                            ? user.username()
                            : user.nickname())
                    .build();
        } catch (RestClientResponseException ex) {
            throw new JwtException("账号令牌无效或已过期", ex);
        } catch (JwtException ex) {
            // JwtExceptions raised above must pass through as they are; without this clause the
            // RuntimeException handler below would wrap them.
            throw ex;
        } catch (RuntimeException ex) {
            throw new JwtException("无法连接账号服务校验登录状态", ex);
        }
    }

    /**
     * Example: now is 1000 s and the payload exp is 1010 s, so the entry expires at 1010 s instead
     * of 1030 s. Without a readable exp the full 30 seconds apply.
     */
    private Instant cacheExpiry(String token, Instant now) {
        Instant expiry = now.plus(CACHE_TTL);
        Instant tokenExpiry = tokenExpiry(token);
        return tokenExpiry != null && tokenExpiry.isBefore(expiry) ? tokenExpiry : expiry;
    }

    /**
     * Scans the unverified payload as text: it finds the first "exp" key, skips the colon and
     * whitespace, and reads the run of digits that follows. Example: {"exp": 1234} gives 1234
     * seconds after the epoch. A quoted or missing value, a token that is not three parts, bad
     * Base64 or a digit run too long for a long gives null.
     */
    private static Instant tokenExpiry(String token) {
        String[] parts = token.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        try {
            byte[] payload = Base64.getUrlDecoder().decode(parts[1]);
            String json = new String(payload, StandardCharsets.UTF_8);
            int exp = json.indexOf("\"exp\"");
            if (exp < 0) {
                return null;
            }
            int colon = json.indexOf(':', exp + 5);
            int start = colon + 1;
            while (start < json.length() && Character.isWhitespace(json.charAt(start))) {
                start += 1;
            }
            int end = start;
            while (end < json.length() && Character.isDigit(json.charAt(end))) {
                end += 1;
            }
            if (end == start) {
                return null;
            }
            return Instant.ofEpochSecond(Long.parseLong(json.substring(start, end)));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * The map key is a 64-character hex SHA-256 digest of the token, so raw tokens are not stored
     * as keys.
     */
    private static String cacheKey(String token) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(token.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException("SHA-256 unavailable", ex);
        }
    }

    private record CachedClaims(Claims claims, Instant expiresAt) {}

    private record AccountUser(
            String id,
            String username,
            String nickname,
            String role,
            boolean enabled) {}
}
