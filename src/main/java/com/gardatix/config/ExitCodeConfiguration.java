/*
 * Maps the exception that ends a Spring Boot run to the process exit code: 78 for
 * SecurityConfigurationException and 1 for any other exception.
 */
package com.gardatix.config;

import org.springframework.boot.ExitCodeExceptionMapper;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ExitCodeConfiguration {
    @Bean
    public ExitCodeExceptionMapper exitCodeExceptionMapper() {
        return exception -> exception instanceof SecurityConfigurationException ? 78 : 1;
    }
}
