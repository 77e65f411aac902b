/*
 * Launches GardatixApplication in a child JVM with the test classpath, secret enforcement on and
 * APP_JWT_SECRET removed, then expects it to exit with status 78 within two minutes.
 */
package com.gardatix;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Starts the real main class in its own JVM: a sample secret under enforcement ends it with 78. */
class StartupRefusalTest {

    @Test
    void aSampleSecretUnderEnforcementExitsWith78() throws Exception {
        ProcessBuilder builder = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), GardatixApplication.class.getName(),
                "--server.port=0", "--spring.datasource.url=" + System.getenv().getOrDefault(
                        "TEST_DB_URL", "jdbc:postgresql://127.0.0.1:5432/gardatix_test"));
        builder.environment().put("APP_SECURITY_ENFORCE_SECRETS", "true");
        builder.environment().remove("APP_JWT_SECRET");
        builder.redirectErrorStream(true).redirectOutput(new File("target/startup-refusal.log"));
        Process process = builder.start();
        // False means the child was still running after 120 seconds instead of exiting.
        assertThat(process.waitFor(120, TimeUnit.SECONDS)).isTrue();
        assertThat(process.exitValue()).isEqualTo(78);
    }
}
