/*
 * Chat session summary: title, timestamps, and the chosen expert, model and project ids.
 */
package com.gardatix.dto;

public record ChatSessionVO(Long id, String title, String createdAt, String updatedAt, String expertId, String modelId, String projectId) {}
