/*
 * Structured preview of an Office file: either slides with titles, bullets and notes, or sheets
 * with columns and rows, each flagged when truncated.
 */
package com.gardatix.dto;

import java.util.List;

public record OfficePreviewVO(
        String previewKind,
        String name,
        int slideCount,
        List<Slide> slides,
        int sheetCount,
        List<Sheet> sheets,
        boolean truncated
) {
    public record Slide(int number, String title, List<String> bullets, String notes, boolean hidden) {}

    public record Sheet(String name, String state, int rowCount, int columnCount, List<String> columns, List<List<String>> rows, boolean truncated) {}
}
