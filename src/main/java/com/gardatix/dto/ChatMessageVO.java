/*
 * One chat message with role, text, timestamp, work steps and token usage.
 */
package com.gardatix.dto;

public record ChatMessageVO(Long id, String role, String content, String createdAt, String workSteps, String tokenUsage) {}
