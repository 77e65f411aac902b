/*
 * Builds a read-only outline of a .pptx or .xlsx file at a path, once the OFFICE feature check has
 * passed. preview picks the parser from the lower-cased name's extension, opens one input stream
 * and hands it to slides or sheets. Those two cap the slides, sheets, rows and columns they read
 * at the constants below. They set a truncated flag whenever a cap cuts anything. An IO or runtime
 * failure while parsing becomes one 400, and an unsupported extension a different 400.
 */
package com.gardatix.service;

import com.gardatix.config.AppFeatures;
import com.gardatix.dto.OfficePreviewVO;
import com.gardatix.platform.common.BusinessException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.sl.usermodel.Placeholder;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFNotes;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.stereotype.Service;

/**
 * A read-only outline of a .pptx (slides) or a .xlsx (sheets), each cut past a bound with truncated
 * set.
 */
@Service
public class OfficePreviewService {
    /**
     * These caps limit only what is read. The counts in the result still report full sizes, and
     * going past any one cap sets truncated.
     */
    static final int MAX_SLIDES = 100;
    static final int MAX_SHEETS = 20;
    static final int MAX_ROWS = 200;
    static final int MAX_COLUMNS = 50;

    private final AppFeatures features;

    public OfficePreviewService(AppFeatures features) {
        this.features = features;
    }

    /**
     * A null name becomes an empty string, which matches neither extension and so falls through to
     * the unsupported-type 400. The catch also covers RuntimeException, so an unchecked parse
     * error from POI is reported as unparseable instead of escaping. try-with-resources closes the
     * stream on every path.
     */
    public OfficePreviewVO preview(Path path, String name) {
        features.require(AppFeatures.Feature.OFFICE);
        String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
        try (InputStream input = Files.newInputStream(path)) {
            if (lower.endsWith(".pptx")) {
                return slides(input, name);
            }
            if (lower.endsWith(".xlsx")) {
                return sheets(input, name);
            }
        } catch (IOException | RuntimeException ex) {
            throw new BusinessException(400, "文件无法解析，无法预览");
        }
        throw new BusinessException(400, "仅支持 pptx 与 xlsx 预览");
    }

    private OfficePreviewVO slides(InputStream input, String name) throws IOException {
        try (XMLSlideShow show = new XMLSlideShow(input)) {
            List<XSLFSlide> all = show.getSlides();
            List<OfficePreviewVO.Slide> slides = new ArrayList<>();
            // subList keeps at most the first MAX_SLIDES slides. For example, 130 slides give
            // slides 1 to 100, while the reported count stays 130 and truncated is true.
            for (XSLFSlide slide : all.subList(0, Math.min(all.size(), MAX_SLIDES))) {
                List<String> bullets = new ArrayList<>();
                for (XSLFShape shape : slide.getShapes()) {
                    // Title placeholders are skipped because the title comes separately from
                    // getTitle. Every other text shape adds each non-blank paragraph, stripped, as
                    // one bullet, in shape order.
                    if (shape instanceof XSLFTextShape text && !isTitle(text)) {
                        for (XSLFTextParagraph paragraph : text.getTextParagraphs()) {
                            String line = paragraph.getText().strip();
                            if (!line.isEmpty()) {
                                bullets.add(line);
                            }
                        }
                    }
                }
                String title = slide.getTitle();
                slides.add(new OfficePreviewVO.Slide(slide.getSlideNumber(), title == null ? "" : title.strip(),
                        bullets, notes(slide.getNotes()), slide.isHidden()));
            }
            // A presentation carries zero and an empty list in the spreadsheet fields.
            return new OfficePreviewVO("presentation", name, all.size(), slides, 0, List.of(),
                    all.size() > MAX_SLIDES);
        }
    }

    /**
     * Treats both the ordinary and the centered title placeholder as the title, so neither shows
     * up again among the bullets.
     */
    private static boolean isTitle(XSLFTextShape shape) {
        Placeholder placeholder = shape.getTextType();
        return placeholder == Placeholder.TITLE || placeholder == Placeholder.CENTERED_TITLE;
    }

    /**
     * Joins the stripped text of the body placeholders on the notes slide with newlines and
     * ignores other shapes. No notes gives an empty string. A blank body after the first still
     * appends a newline, which the final strip removes.
     */
    private static String notes(XSLFNotes notes) {
        if (notes == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (XSLFShape shape : notes.getShapes()) {
            if (shape instanceof XSLFTextShape body && body.getTextType() == Placeholder.BODY) {
                if (!text.isEmpty()) {
                    text.append('\n');
                }
                text.append(body.getText().strip());
            }
        }
        return text.toString().strip();
    }

    private OfficePreviewVO sheets(InputStream input, String name) throws IOException {
        try (Workbook workbook = new XSSFWorkbook(input)) {
            DataFormatter formatter = new DataFormatter();
            int count = workbook.getNumberOfSheets();
            List<OfficePreviewVO.Sheet> sheets = new ArrayList<>();
            // Starts true when there are more than MAX_SHEETS sheets. It also turns true if any
            // kept sheet was cut by rows or columns, so the book-level flag covers both cases.
            boolean truncated = count > MAX_SHEETS;
            for (int index = 0; index < Math.min(count, MAX_SHEETS); index++) {
                OfficePreviewVO.Sheet sheet = sheet(workbook, index, formatter);
                truncated |= sheet.truncated();
                sheets.add(sheet);
            }
            return new OfficePreviewVO("spreadsheet", name, 0, List.of(), count, sheets, truncated);
        }
    }

    private static OfficePreviewVO.Sheet sheet(Workbook workbook, int index, DataFormatter formatter) {
        Sheet sheet = workbook.getSheetAt(index);
        // getLastRowNum is zero-based, so adding 1 gives the row span, gaps included. For example,
        // rows only at 0 and 9 give rowCount 10. The physical-row check keeps a sheet with no rows
        // at 0.
        int rowCount = sheet.getPhysicalNumberOfRows() == 0 ? 0 : sheet.getLastRowNum() + 1;
        int columnCount = 0;
        for (Row row : sheet) {
            // getLastCellNum is one past the last cell index and negative for a row with no cells.
            // Math.max(0, ...) keeps such rows from counting, and the widest row sets columnCount.
            columnCount = Math.max(columnCount, Math.max(0, row.getLastCellNum()));
        }
        int rows = Math.min(rowCount, MAX_ROWS);
        int columns = Math.min(columnCount, MAX_COLUMNS);
        List<String> headers = new ArrayList<>();
        // Headers are the spreadsheet column letters of the kept columns, for example index 0
        // gives A and 26 gives AA.
        for (int column = 0; column < columns; column++) {
            headers.add(CellReference.convertNumToColString(column));
        }
        List<List<String>> values = new ArrayList<>();
        // Walks by index instead of over stored rows. Missing rows and cells therefore become
        // empty strings, and every kept row has exactly columns entries.
        for (int rowIndex = 0; rowIndex < rows; rowIndex++) {
            Row row = sheet.getRow(rowIndex);
            List<String> cells = new ArrayList<>();
            for (int column = 0; column < columns; column++) {
                Cell cell = row == null ? null : row.getCell(column);
                // DataFormatter renders the value as the cell's format displays it, so the number
                // 42 comes out as "42".
                cells.add(cell == null ? "" : formatter.formatCellValue(cell));
            }
            values.add(cells);
        }
        // The SheetVisibility enum name: VISIBLE, HIDDEN or VERY_HIDDEN.
        String state = workbook.getSheetVisibility(index).name();
        return new OfficePreviewVO.Sheet(sheet.getSheetName(), state, rowCount, columnCount, headers, values,
                rowCount > MAX_ROWS || columnCount > MAX_COLUMNS);
    }
}
