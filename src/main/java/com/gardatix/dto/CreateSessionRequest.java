/*
 * Values for creating a chat session: expert, model and project ids.
 */
package com.gardatix.dto;

public record CreateSessionRequest(String expertId, String modelId, String projectId) {}
