/*
 * Checks security settings once at startup and throws SecurityConfigurationException when
 * enforcement is on and a setting is weak. The JWT secret and the internal token must each be at
 * least 32 UTF-8 bytes and must not equal a listed sample value. Allowed CORS origins must be
 * non-blank and free of wildcards.
 */
package com.gardatix.config;

import jakarta.annotation.PostConstruct;

import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class RuntimeSecurityValidator {

    /**
     * Placeholder values that are rejected even though they are long enough.
     */
    private static final Set<String> SAMPLE_SECRETS = Set.of(
            "local-buddy-jwt-secret-key-2026-please-change-in-prod",
            "local-buddy-internal-token-2026"
    );

    private final boolean enforce;
    private final String jwtSecret;
    private final String internalToken;
    private final String allowedOrigins;

    public RuntimeSecurityValidator(
            @Value("${app.security.enforce-secrets:false}") boolean enforce,
            @Value("${app.jwt.secret:}") String jwtSecret,
            @Value("${app.internal-token:}") String internalToken,
            @Value("${app.cors.allowed-origins:}") String allowedOrigins) {
        this.enforce = enforce;
        this.jwtSecret = jwtSecret;
        this.internalToken = internalToken;
        this.allowedOrigins = allowedOrigins;
    }

    /**
     * Runs once after construction, and an exception thrown here stops the bean from being created
     * and aborts startup.
     */
    @PostConstruct
    public void validate() {
        // With app.security.enforce-secrets unset or false, every check is skipped.
        if (!enforce) {
            return;
        }
        requireSafe("APP_JWT_SECRET", jwtSecret);
        requireSafe("APP_INTERNAL_TOKEN", internalToken);
        if (allowedOrigins == null || allowedOrigins.isBlank() || allowedOrigins.contains("*")) {
            throw new SecurityConfigurationException("APP_CORS_ALLOWED_ORIGINS 必须是非空显式白名单");
        }
    }

    private static void requireSafe(String name, String value) {
        // Length is counted in UTF-8 bytes rather than characters, so 11 three-byte characters (33
        // bytes) pass while 31 ASCII characters fail.
        if (value == null || value.getBytes(StandardCharsets.UTF_8).length < 32
                || SAMPLE_SECRETS.contains(value)) {
            throw new SecurityConfigurationException(name + " 缺失、少于 32 字节或仍为示例值");
        }
    }
}
