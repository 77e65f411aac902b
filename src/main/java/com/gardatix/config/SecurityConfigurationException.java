package com.gardatix.config;

/**
 * Unchecked so it can leave the startup callback without being declared. It is mapped to exit code
 * 78.
 */
public class SecurityConfigurationException extends RuntimeException {
    public SecurityConfigurationException(String message) {
        super(message);
    }
}
