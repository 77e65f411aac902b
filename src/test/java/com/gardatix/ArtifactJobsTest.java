/*
 * Exercises the artifact endpoints over HTTP with inherited helpers such as newUser, token,
 * newChat, post, get and ok. Each test creates a fresh user and task and writes files into that
 * user's workspace folder under target/test-data. It then calls scan so the files are recorded as
 * artifacts. Only after that does it fetch content or previews, office outlines, or save an
 * artifact to a library. Artifact ids come from a scan result through named, so a scan must
 * precede every per-artifact call.
 */
package com.gardatix;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.poi.sl.usermodel.Placeholder;
import org.apache.poi.ss.usermodel.SheetVisibility;
import org.apache.poi.xslf.usermodel.SlideLayout;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFSlideLayout;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;

class ArtifactJobsTest extends ServiceTestSupport {

    /**
     * Per-test handle holding the auth token, the id newChat returned (used as the task id in
     * URLs) and the workspace folder that scan reads.
     */
    private record Task(String token, long id, Path workspace) {}

    private Task task() throws Exception {
        String userId = newUser();
        String token = token(userId);
        long id = newChat(token, Map.of());
        // The folder is keyed by user id, so files written here are what the task's scan finds.
        // createDirectories leaves an existing folder as it is.
        Path workspace = Files.createDirectories(Path.of("target/test-data/workspace/users", userId));
        return new Task(token, id, workspace);
    }

    /**
     * Posts with no body and returns the JSON that ok extracts, which the tests read as the task's
     * current artifact list.
     */
    private JsonNode scan(Task task) {
        return ok(post("/api/tasks/" + task.id() + "/artifacts/scan", task.token(), null));
    }

    /**
     * Returns the first artifact whose name field equals the given name, or null when none does.
     */
    private static JsonNode named(JsonNode artifacts, String name) {
        for (JsonNode artifact : artifacts) {
            if (name.equals(artifact.path("name").asText())) {
                return artifact;
            }
        }
        return null;
    }

    @Test
    void scanRecordsChangedFilesAndVersionsThem() throws Exception {
        Task task = task();
        // One file at the root and one in a subfolder show that scan reaches into subfolders,
        // reporting .md as a document and .csv as a spreadsheet.
        Files.writeString(task.workspace().resolve("plan.md"), "one");
        Files.createDirectories(task.workspace().resolve("data"));
        Files.writeString(task.workspace().resolve("data/table.csv"), "a,b");
        JsonNode plan = named(scan(task), "plan.md");
        assertThat(plan.path("type").asText()).isEqualTo("document");
        assertThat(plan.path("sizeBytes").asLong()).isEqualTo(3);
        assertThat(plan.path("sha256").asText())
                .isEqualTo("7692c3ad3540bb803c020b3aee66cd8887123234ea0c6e7143c0add73ff431ed");
        assertThat(plan.path("version").asInt()).isEqualTo(1);
        assertThat(named(scan(task), "table.csv").path("type").asText()).isEqualTo("spreadsheet");

        // New content raises the version to 2. Writing the earlier content back keeps version 2
        // and the same id, so returning to content already seen adds no version.
        Files.writeString(task.workspace().resolve("plan.md"), "two");
        assertThat(named(scan(task), "plan.md").path("version").asInt()).isEqualTo(2);
        Files.writeString(task.workspace().resolve("plan.md"), "one");
        JsonNode reverted = named(scan(task), "plan.md");
        assertThat(reverted.path("version").asInt()).isEqualTo(2);
        assertThat(reverted.path("id").asText()).isEqualTo(plan.path("id").asText());

        // A deleted file drops out of both the scan result and the stored artifact list.
        Files.delete(task.workspace().resolve("data/table.csv"));
        assertThat(scan(task).findValuesAsText("name")).containsExactly("plan.md");
        assertThat(ok(get("/api/tasks/" + task.id() + "/artifacts", task.token())).findValuesAsText("name"))
                .containsExactly("plan.md");
        // Another user asking for this task's artifacts gets 404, the same answer as for a missing
        // task.
        assertThat(get("/api/tasks/" + task.id() + "/artifacts", token(newUser())).status()).isEqualTo(404);

        // A double dot inside a file name is still recorded as an artifact.
        Files.writeString(task.workspace().resolve("draft..v2.txt"), "x");
        assertThat(scan(task).findValuesAsText("name")).containsExactlyInAnyOrder("plan.md", "draft..v2.txt");
    }

    @Test
    void contentAndPreviewCarryTheirHeadersAndLimits() throws Exception {
        Task task = task();
        Files.writeString(task.workspace().resolve("note.txt"), "hello preview");
        // These bytes must come back unchanged from preview, served as image/png.
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
        Files.write(task.workspace().resolve("shot.png"), image);
        // This file is one byte past 256 * 1024, and its preview below is refused with 413.
        Files.writeString(task.workspace().resolve("huge.log"), "x".repeat(256 * 1024 + 1));
        JsonNode artifacts = scan(task);
        String base = "/api/tasks/" + task.id() + "/artifacts/";

        // A content download is sent as an attachment with nosniff, a sandbox policy and no-store
        // caching.
        Answer download = get(base + named(artifacts, "note.txt").path("id").asText() + "/content", task.token());
        assertThat(download.headers().getFirst(HttpHeaders.CONTENT_DISPOSITION)).startsWith("attachment");
        assertThat(download.headers().getFirst("X-Content-Type-Options")).isEqualTo("nosniff");
        assertThat(download.headers().getFirst("Content-Security-Policy")).isEqualTo("sandbox");
        assertThat(download.headers().getCacheControl()).isEqualTo("no-store");

        // Previewing the same text file returns it inline with its raw bytes.
        Answer text = get(base + named(artifacts, "note.txt").path("id").asText() + "/preview", task.token());
        assertThat(text.headers().getFirst(HttpHeaders.CONTENT_DISPOSITION)).startsWith("inline");
        assertThat(new String(text.bytes())).isEqualTo("hello preview");
        Answer picture = get(base + named(artifacts, "shot.png").path("id").asText() + "/preview", task.token());
        assertThat(picture.headers().getContentType().toString()).isEqualTo("image/png");
        assertThat(picture.bytes()).isEqualTo(image);
        assertThat(get(base + named(artifacts, "huge.log").path("id").asText() + "/preview", task.token()).status())
                .isEqualTo(413);
    }

    @Test
    void officePreviewOutlinesSlidesAndSheets() throws Exception {
        Task task = task();
        // Builds one titled slide with two body lines and notes, then a hidden second slide. In
        // this layout placeholder 0 is the title and 1 is the body.
        try (XMLSlideShow show = new XMLSlideShow();
             OutputStream out = Files.newOutputStream(task.workspace().resolve("deck.pptx"))) {
            XSLFSlideLayout layout = show.getSlideMasters().get(0).getLayout(SlideLayout.TITLE_AND_CONTENT);
            XSLFSlide first = show.createSlide(layout);
            first.getPlaceholder(0).setText("Plan");
            // The newline splits the body into two paragraphs, which come back as two bullets.
            first.getPlaceholder(1).setText("First point\nSecond point");
            // Only the BODY placeholder of the notes slide gets the text, and that is the
            // placeholder the service reads notes from.
            for (XSLFTextShape shape : show.getNotesSlide(first).getPlaceholders()) {
                if (shape.getTextType() == Placeholder.BODY) {
                    shape.setText("Speak slowly");
                }
            }
            XSLFSlide second = show.createSlide(layout);
            second.getPlaceholder(0).setText("Backup");
            second.getPlaceholder(1).setText("Spare");
            second.setHidden(true);
            show.write(out);
        }
        try (XSSFWorkbook book = new XSSFWorkbook();
             OutputStream out = Files.newOutputStream(task.workspace().resolve("book.xlsx"))) {
            XSSFSheet sales = book.createSheet("Sales");
            sales.createRow(0).createCell(0).setCellValue("Region");
            sales.getRow(0).createCell(1).setCellValue("Total");
            sales.createRow(1).createCell(0).setCellValue("North");
            // The number 42 is later expected as the string "42" in the outline.
            sales.getRow(1).createCell(1).setCellValue(42);
            book.createSheet("Notes").createRow(0).createCell(0).setCellValue("kept apart");
            // Index 1 is the Notes sheet, whose state is expected back as HIDDEN.
            book.setSheetVisibility(1, SheetVisibility.HIDDEN);
            book.write(out);
        }
        // A non-office file is there to check that office-preview answers 400 for unsupported
        // extensions.
        Files.writeString(task.workspace().resolve("plain.txt"), "not office");
        JsonNode artifacts = scan(task);
        String base = "/api/tasks/" + task.id() + "/artifacts/";

        JsonNode deck = ok(get(base + named(artifacts, "deck.pptx").path("id").asText() + "/office-preview", task.token()));
        assertThat(deck.path("slideCount").asInt()).isEqualTo(2);
        JsonNode first = deck.path("slides").get(0);
        assertThat(first.path("title").asText()).isEqualTo("Plan");
        assertThat(json.convertValue(first.path("bullets"), String[].class)).containsExactly("First point", "Second point");
        assertThat(first.path("notes").asText()).isEqualTo("Speak slowly");
        assertThat(first.path("hidden").asBoolean()).isFalse();
        assertThat(deck.path("slides").get(1).path("hidden").asBoolean()).isTrue();

        JsonNode book = ok(get(base + named(artifacts, "book.xlsx").path("id").asText() + "/office-preview", task.token()));
        assertThat(book.path("sheetCount").asInt()).isEqualTo(2);
        JsonNode sales = book.path("sheets").get(0);
        assertThat(sales.path("name").asText()).isEqualTo("Sales");
        assertThat(sales.path("rowCount").asInt()).isEqualTo(2);
        assertThat(sales.path("columnCount").asInt()).isEqualTo(2);
        // Rows are lists of formatted strings starting at row 0, so index 1 is the data row under
        // the header row.
        assertThat(sales.path("rows").get(1).toString()).isEqualTo("[\"North\",\"42\"]");
        assertThat(book.path("sheets").get(1).path("state").asText()).isEqualTo("HIDDEN");

        assertThat(get(base + named(artifacts, "plain.txt").path("id").asText() + "/office-preview", task.token())
                .status()).isEqualTo(400);
    }

    @Test
    void aLongSheetIsCutAtTheRowBound() throws Exception {
        Task task = task();
        try (XSSFWorkbook book = new XSSFWorkbook();
             OutputStream out = Files.newOutputStream(task.workspace().resolve("long.xlsx"))) {
            XSSFSheet sheet = book.createSheet("Log");
            // 250 rows is 50 past MAX_ROWS. rowCount reports all 250, only 200 rows come back, and
            // both the sheet and the book are flagged truncated.
            for (int row = 0; row < 250; row++) {
                sheet.createRow(row).createCell(0).setCellValue(row);
            }
            book.write(out);
        }
        String id = named(scan(task), "long.xlsx").path("id").asText();
        JsonNode book = ok(get("/api/tasks/" + task.id() + "/artifacts/" + id + "/office-preview", task.token()));
        JsonNode sheet = book.path("sheets").get(0);
        assertThat(sheet.path("rowCount").asInt()).isEqualTo(250);
        assertThat(sheet.path("rows")).hasSize(200);
        assertThat(sheet.path("truncated").asBoolean()).isTrue();
        assertThat(book.path("truncated").asBoolean()).isTrue();
    }

    @Test
    void saveToLibraryCopiesIntoThePersonalOrProjectLibrary() throws Exception {
        Task task = task();
        Files.writeString(task.workspace().resolve("result.md"), "# Result");
        String artifact = named(scan(task), "result.md").path("id").asText();
        String save = "/api/tasks/" + task.id() + "/artifacts/" + artifact + "/save-to-library";

        // With no body the copy goes to the personal library and keeps the source task id. With a
        // projectId it goes to that project, with the artifact's bytes.
        JsonNode personal = ok(post(save, task.token(), null));
        assertThat(personal.path("scope").asText()).isEqualTo("PERSONAL");
        assertThat(personal.path("sourceTaskId").asLong()).isEqualTo(task.id());
        String project = ok(post("/api/projects", task.token(), Map.of("name", "Results"))).path("id").asText();
        JsonNode shared = ok(post(save, task.token(), Map.of("projectId", project)));
        assertThat(shared.path("projectId").asText()).isEqualTo(project);
        assertThat(get("/api/library/items/" + shared.path("id").asText() + "/content", task.token()).bytes())
                .isEqualTo("# Result".getBytes());
        // Saving again to the personal library, already done above, is refused with 409.
        assertThat(post(save, task.token(), null).status()).isEqualTo(409);
    }
}
