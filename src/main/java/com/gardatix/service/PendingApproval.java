package com.gardatix.service;

/**
 * An approval that has been emitted by DSH and not yet settled.
 *
 * <p>{@code dshSessionId} lets all approvals of one DSH session be removed
 * together.
 */
public record PendingApproval(
        String requestId,
        String dshSessionId,
        long chatSessionId,
        String userId,
        String workspace,
        String modelId,
        String toolName,
        String headline,
        String detail) {
}
