/*
 * Reads app.cors.allowed-origins once at startup and keeps its trimmed, non-empty entries.
 */
package com.gardatix.config;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The origin patterns of app.cors.allowed-origins, comma separated.
 */
@Component
public class AllowedOrigins {
    private final String[] patterns;

    public AllowedOrigins(@Value("${app.cors.allowed-origins:}") String allowedOrigins) {
        // An unset property gives an empty array, and " a, ,b " gives ["a", "b"].
        this.patterns = Arrays.stream(allowedOrigins.split(","))
                .map(String::strip)
                .filter(value -> !value.isEmpty())
                .toArray(String[]::new);
    }

    public String[] patterns() {
        // Returns a copy, so callers cannot change the stored patterns.
        return patterns.clone();
    }
}
