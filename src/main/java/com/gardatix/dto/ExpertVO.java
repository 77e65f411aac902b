/*
 * One expert entry with id, name, description and display colour.
 */
package com.gardatix.dto;

public record ExpertVO(String id, String name, String description, String color) {}
