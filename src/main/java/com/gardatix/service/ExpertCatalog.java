/*
 * Lists experts from the subfolders of the experts directory under the harness directory. A folder
 * is used when its name matches the id pattern, it holds expert.json and a non-blank prefix.md,
 * and its metadata has a non-empty name; any other folder is logged and skipped. The directory is
 * rescanned on every call, including each exists check, and the result is sorted by id; an error
 * while listing the directory gives an empty list.
 */
package com.gardatix.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.gardatix.config.DshProperties;
import com.gardatix.dto.ExpertVO;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/** Reads the local expert catalogue from harness/experts. */
@Service
public class ExpertCatalog {

    private static final Logger log = LoggerFactory.getLogger(ExpertCatalog.class);
    /**
     * Lowercase letters and digits in groups joined by single hyphens: "code-review" matches,
     * "Code_review" and "a--b" do not.
     */
    private static final Pattern ID = Pattern.compile("^[a-z0-9]+(?:-[a-z0-9]+)*$");
    /**
     * A hash followed by exactly 3 or 6 hex digits: "#fff" and "#1a2B3c" match, "#ffff" does not.
     */
    private static final Pattern COLOR = Pattern.compile("^#(?:[0-9a-fA-F]{3}|[0-9a-fA-F]{6})$");

    private final ObjectMapper objectMapper;
    private final Path root;

    public ExpertCatalog(DshProperties properties, ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
        // Resolved once at construction; a relative harness directory is taken against the current
        // working directory.
        this.root = expertsRoot(properties.getHarnessDir());
    }

    public List<ExpertVO> list() {
        if (!Files.isDirectory(root)) return List.of();
        List<ExpertVO> experts = new ArrayList<>();
        try (Stream<Path> children = Files.list(root)) {
            // The entries are collected inside the try-with-resources block, so the directory
            // stream closes after the loop.
            for (Path folder : children.toList()) {
                ExpertVO expert = read(folder);
                if (expert != null) experts.add(expert);
            }
        } catch (IOException e) {
            log.warn("读取专家目录失败: {}", e.getMessage());
            return List.of();
        }
        // Files.list gives no defined order; sorting makes the list order stable.
        experts.sort(Comparator.comparing(ExpertVO::id));
        return experts;
    }

    public boolean exists(String id) {
        // The pattern check runs first, so a malformed id returns false without scanning the
        // directory.
        return id != null && ID.matcher(id).matches() && list().stream()
                .anyMatch(expert -> id.equals(expert.id()));
    }

    private ExpertVO read(Path folder) {
        if (!Files.isDirectory(folder)) return null;
        Path fileName = folder.getFileName();
        if (fileName == null || !ID.matcher(fileName.toString()).matches()) return null;
        // root is absolute and normalized, so this check compares against it in the same form.
        if (!folder.normalize().startsWith(root)) return null;
        String id = fileName.toString();
        Path metadata = folder.resolve("expert.json");
        Path prefix = folder.resolve("prefix.md");
        if (!Files.isRegularFile(metadata) || !Files.isRegularFile(prefix)) {
            log.warn("专家 {} 缺少 expert.json 或 prefix.md", id);
            return null;
        }
        try {
            // The persona file is read only to check that it is not blank; its contents are not
            // kept.
            if (Files.readString(prefix).isBlank()) {
                log.warn("专家 {} 缺少人设", id);
                return null;
            }
            JsonNode value = objectMapper.readTree(metadata.toFile());
            String name = value.path("name").asText("").trim();
            if (name.isEmpty()) {
                log.warn("专家 {} 缺少名称", id);
                return null;
            }
            String description = value.path("description").asText("").trim();
            // Color is optional: null when absent, blank or malformed, and only a malformed value
            // is logged.
            String color = readColor(id, value);
            return new ExpertVO(id, name, description, color);
        } catch (IOException e) {
            log.warn("读取专家 {} 失败: {}", id, e.getMessage());
            return null;
        }
    }

    private String readColor(String id, JsonNode value) {
        JsonNode node = value.get("color");
        if (node == null || node.isNull()) return null;
        String color = node.asText("").trim();
        if (color.isEmpty()) return null;
        if (!COLOR.matcher(color).matches()) {
            log.warn("专家 {} 的颜色无效: {}", id, color);
            return null;
        }
        return color;
    }

    private static Path expertsRoot(String harnessDir) {
        Path harness = Path.of(harnessDir == null ? "" : harnessDir);
        // A null or empty harness directory becomes the current directory, so root is then the
        // experts folder under the working directory.
        if (!harness.isAbsolute()) harness = Path.of("").toAbsolutePath().resolve(harness);
        return harness.normalize().resolve("experts");
    }
}
