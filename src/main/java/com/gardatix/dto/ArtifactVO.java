/*
 * Metadata for one task artifact, including checksum, version and whether it can be previewed.
 */
package com.gardatix.dto;

public record ArtifactVO(String id, Long taskId, String relativePath, String name, String type, long sizeBytes, String sha256, int version, boolean previewable, String updatedAt) {
}
