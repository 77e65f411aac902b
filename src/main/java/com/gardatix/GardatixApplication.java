/*
 * Starts the Spring Boot application, turning on scheduled tasks and binding DshProperties from
 * configuration.
 */
package com.gardatix;

import com.gardatix.config.DshProperties;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
@EnableConfigurationProperties(DshProperties.class)
public class GardatixApplication {
    public static void main(String[] args) {
        // Hands the command-line arguments to Spring, which builds the context and starts the
        // server.
        SpringApplication.run(GardatixApplication.class, args);
    }
}
