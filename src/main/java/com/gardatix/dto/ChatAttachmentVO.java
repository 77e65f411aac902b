/*
 * One chat attachment, given by display name, kind and stored name.
 */
package com.gardatix.dto;

public record ChatAttachmentVO(String name, String kind, String storedName) {}
