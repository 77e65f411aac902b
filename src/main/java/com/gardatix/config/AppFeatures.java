/*
 * Holds five on/off switches read from configuration at startup and lets services refuse a request
 * whose feature is off. ChatService, for one, calls require with EXPERTS before it accepts an
 * expert for a new task.
 */
package com.gardatix.config;

import com.gardatix.platform.common.BusinessException;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Feature flags from app.features.*; every feature is on unless turned off.
 */
@Component
public class AppFeatures {
    public enum Feature { PROJECTS, LIBRARY, EXPERTS, OFFICE, AUTOMATIONS }

    private final boolean projects;
    private final boolean library;
    private final boolean experts;
    private final boolean office;
    private final boolean automations;

    public AppFeatures(@Value("${app.features.projects:true}") boolean projects,
                       @Value("${app.features.library:true}") boolean library,
                       @Value("${app.features.experts:true}") boolean experts,
                       @Value("${app.features.office:true}") boolean office,
                       @Value("${app.features.automations:true}") boolean automations) {
        this.projects = projects;
        this.library = library;
        this.experts = experts;
        this.office = office;
        this.automations = automations;
    }

    /**
     * Throws a 404 BusinessException when the feature is off, so a disabled capability answers as
     * if it were not there; an enabled one returns quietly.
     */
    public void require(Feature feature) {
        // The switch covers all five constants, so adding a constant without a case here stops the
        // build.
        boolean enabled = switch (feature) {
            case PROJECTS -> projects;
            case LIBRARY -> library;
            case EXPERTS -> experts;
            case OFFICE -> office;
            case AUTOMATIONS -> automations;
        };
        if (!enabled) {
            throw new BusinessException(404, "当前部署未启用该能力");
        }
    }

    public boolean projects() { return projects; }
    public boolean library() { return library; }
    public boolean experts() { return experts; }
    public boolean office() { return office; }
    public boolean automations() { return automations; }
}
