package com.gardatix.library;

import java.util.List;

/**
 * Groups the library request and response records. The class itself is not meant to be
 * instantiated.
 */
public final class LibraryApi {
    private LibraryApi() {
    }

    public record LibraryList(List<LibraryItem> items) {
    }

    /**
     * sourceTaskId is a boxed Long so it can be null. Timestamps travel as strings.
     */
    public record LibraryItem(String id, String name, String scope, String projectId, String ownerId,
                              String contentType, long sizeBytes, String sha256, int currentVersion,
                              Long sourceTaskId, String sourceArtifactId, String deletedAt,
                              String createdAt, String updatedAt) {
    }

    public record SaveArtifactRequest(String projectId) {
    }

    public record LibraryVersion(String itemId, int version, long sizeBytes, String sha256, String createdBy,
                                 String createdAt) {
    }
}
