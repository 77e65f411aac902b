/*
 * A runtime exception for rejected security settings that also reports exit code 78 to Spring Boot
 * through ExitCodeGenerator.
 */
package com.gardatix.config;

import org.springframework.boot.ExitCodeGenerator;

public class SecurityConfigurationException extends RuntimeException implements ExitCodeGenerator {
    public SecurityConfigurationException(String message) {
        super(message);
    }

    @Override
    public int getExitCode() {
        return 78;
    }
}
