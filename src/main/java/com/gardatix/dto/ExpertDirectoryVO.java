/*
 * Groups the records returned by the expert directory endpoints; its private constructor prevents
 * instantiation. Resource describes one entry with its availability, scopes and approval flag.
 * Catalog bundles experts, skills and connectors with the reasons shown when a list is empty.
 */
package com.gardatix.dto;

import java.util.List;

public final class ExpertDirectoryVO {
    private ExpertDirectoryVO() {}

    public record Resource(String id, String name, String description, String kind, String color,
                           String availability, String networkScope, String dataScope,
                           boolean requiresApproval, String unavailableReason) {
    }

    public record Catalog(List<Resource> experts, List<Resource> skills, List<Resource> connectors,
                          String skillsEmptyReason, String connectorsEmptyReason) {
    }
}
