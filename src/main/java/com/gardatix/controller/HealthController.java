/*
 * Reports service health and the UI capability flags. The health endpoint probes the database with
 * SELECT 1 and reads the highest schema version, and it combines these with the dsh runtime status
 * and the configured version. The capabilities endpoint combines fixed flags with the flags from
 * AppFeatures and adds a timestamp.
 */
package com.gardatix.controller;

import com.gardatix.config.AppFeatures;
import com.gardatix.harness.DshRuntime;
import com.gardatix.platform.common.ApiResponse;

import java.time.Instant;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
public class HealthController {
    private final JdbcTemplate jdbcTemplate;
    private final DshRuntime dshRuntime;
    private final AppFeatures features;
    private final String version;

    public HealthController(JdbcTemplate jdbcTemplate, DshRuntime dshRuntime, AppFeatures features,
            @Value("${app.version:0.1.0}") String version) {
        this.jdbcTemplate = jdbcTemplate;
        this.dshRuntime = dshRuntime;
        this.features = features;
        this.version = version;
    }

    @GetMapping("/health")
    public ApiResponse<HealthVO> health() {
        // The probe runs once, and its result drives both the overall and the database fields.
        boolean databaseUp = databaseUp();
        // A database failure makes the overall status DEGRADED rather than DOWN. The capability
        // host is always reported as NOT_CONFIGURED.
        return ApiResponse.ok(new HealthVO(databaseUp ? "UP" : "DEGRADED",
                databaseUp ? "UP" : "DOWN", dshRuntime.healthStatus(), "NOT_CONFIGURED",
                version, schemaVersion()));
    }

    @GetMapping("/capabilities")
    public ApiResponse<CapabilitiesVO> capabilities() {
        // Map.of builds an immutable map, so taskWorkbench and resultInspector are always true and
        // connectors is always false.
        return ApiResponse.ok(new CapabilitiesVO(Map.of(
                "taskWorkbench", true,
                "resultInspector", true,
                "projects", features.projects(),
                "library", features.library(),
                "experts", features.experts(),
                "office", features.office(),
                "automations", features.automations(),
                "connectors", false
        ), "ready", Instant.now().toString()));
    }

    private boolean databaseUp() {
        try {
            // Any exception, a null result or a value other than 1 all count as down.
            return Integer.valueOf(1).equals(jdbcTemplate.queryForObject("SELECT 1", Integer.class));
        } catch (RuntimeException ex) {
            return false;
        }
    }

    private String schemaVersion() {
        try {
            // An empty table gives a null MAX, and a missing table throws; both end up reported as
            // "unknown".
            String value = jdbcTemplate.queryForObject("SELECT MAX(version) FROM app_schema_version", String.class);
            return value == null ? "unknown" : value;
        } catch (RuntimeException exception) {
            return "unknown";
        }
    }

    public record HealthVO(String status, String database, String runtime, String capabilityHost,
                           String version, String schemaVersion) {}
    public record CapabilitiesVO(Map<String, Boolean> flags, String status, String checkedAt) {}
}
