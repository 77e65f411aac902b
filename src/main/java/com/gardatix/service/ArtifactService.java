/*
 * Tracks files in a chat session's workspace as task artifacts. snapshot walks the workspace into
 * a map from slash-separated relative path to size and modification time. scan and captureTurn
 * pick changed entries from that map, by task creation time or against a caller-held baseline, and
 * pass them to record, which hashes each file and upserts a versioned row plus a content-hash
 * history row. open and preview turn a stored relative path back into a real file inside the
 * workspace. Methods that take a user id first check that the task belongs to that user.
 */
package com.gardatix.service;

import com.gardatix.dto.ArtifactVO;
import com.gardatix.entity.ChatSession;
import com.gardatix.entity.TaskArtifact;
import com.gardatix.harness.WorkspaceLayout;
import com.gardatix.mapper.ChatSessionMapper;
import com.gardatix.mapper.TaskArtifactMapper;
import com.gardatix.platform.common.BusinessException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Service;

@Service
public class ArtifactService {
    /**
     * Cap on files collected in one snapshot, counted across the whole recursive walk, not per
     * directory.
     */
    static final int MAX_FILES = 500;
    /**
     * The root is depth 0, so directories down to eight levels below it are listed and deeper ones
     * are skipped.
     */
    static final int MAX_DEPTH = 8;
    /**
     * 256 KiB (262144 bytes): the preview cap for text files and the fallback cap for other types.
     */
    static final long TEXT_PREVIEW_LIMIT = 256 * 1024;

    private static final DateTimeFormatter STORED_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Matched against the lower-cased directory name at any depth, so a folder named Node_Modules
     * is skipped too.
     */
    private static final Set<String> IGNORED_DIRECTORIES = Set.of(
            ".git", ".dsh", ".dsh-session", ".gardatix", "node_modules", "runtime", "uploads");
    private static final Set<String> IGNORED_FILES = Set.of("debug.log");
    private static final Set<String> DOCUMENT = Set.of("doc", "docx", "md", "txt", "rtf");
    private static final Set<String> SPREADSHEET = Set.of("xls", "xlsx", "csv", "tsv");
    private static final Set<String> PRESENTATION = Set.of("ppt", "pptx");
    private static final Set<String> IMAGE = Set.of(
            "png", "jpg", "jpeg", "gif", "webp", "svg", "bmp", "avif");
    private static final Set<String> WEB = Set.of("html", "htm");
    /**
     * Also drives previewable and the text/plain fallback in contentType, so adding an extension
     * here changes all three.
     */
    private static final Set<String> TEXT_PREVIEW = Set.of(
            "md", "markdown", "txt", "log", "json", "jsonc", "xml", "yaml", "yml", "csv", "tsv",
            "html", "htm", "css", "scss", "less", "js", "mjs", "cjs", "ts", "tsx", "jsx", "vue",
            "java", "kt", "py", "go", "rs", "c", "h", "cpp", "hpp", "cs", "sh", "bash", "bat",
            "cmd", "ps1", "sql", "toml", "ini", "cfg", "conf", "properties");

    private final ChatSessionMapper sessionMapper;
    private final TaskArtifactMapper artifactMapper;
    private final WorkspaceLayout workspaceLayout;

    public ArtifactService(ChatSessionMapper sessionMapper,
                           TaskArtifactMapper artifactMapper,
                           WorkspaceLayout workspaceLayout) {
        this.sessionMapper = sessionMapper;
        this.artifactMapper = artifactMapper;
        this.workspaceLayout = workspaceLayout;
    }

    /**
     * The row lookup uses the session id, which equals taskId because requireOwned looked the
     * session up by that id.
     */
    public List<ArtifactVO> list(String userId, long taskId) {
        ChatSession session = requireOwned(userId, taskId);
        return artifactMapper.findByTaskId(session.getId()).stream().map(this::toVO).toList();
    }

    /**
     * Rows whose file is absent from the full snapshot are soft-deleted first. Then only files
     * modified at or after the task's creation time are recorded, and the refreshed list is
     * returned.
     */
    public List<ArtifactVO> scan(String userId, long taskId) {
        ChatSession session = requireOwned(userId, taskId);
        Path workspace = workspaceLayout.forSession(session.getWorkspace());
        Map<String, FileStamp> snapshot = snapshot(workspace);
        pruneMissing(taskId, snapshot);
        long cutoff = createdEpoch(session.getCreatedAt());
        // Only files modified since the task was created are recorded.
        Map<String, FileStamp> changed = new HashMap<>();
        snapshot.forEach((path, stamp) -> {
            if (stamp.modifiedMillis() >= cutoff) {
                changed.put(path, stamp);
            }
        });
        record(workspace, taskId, changed);
        return list(userId, taskId);
    }

    /**
     * All rows deleted in one pass share one timestamp, formatted in the server's local time like
     * every stored time here.
     */
    private void pruneMissing(long taskId, Map<String, FileStamp> snapshot) {
        String now = LocalDateTime.now().format(STORED_TIME);
        for (TaskArtifact existing : artifactMapper.findByTaskId(taskId)) {
            if (!snapshot.containsKey(existing.getRelativePath())) {
                artifactMapper.softDelete(taskId, existing.getRelativePath(), now);
            }
        }
    }

    /**
     * The workspace is resolved to its real path before the walk so every relativized path is
     * measured from the same root. A workspace that is missing, a symbolic link or unreadable
     * yields an empty map.
     */
    public Map<String, FileStamp> snapshot(Path workspace) {
        Map<String, FileStamp> files = new HashMap<>();
        if (!Files.isDirectory(workspace, LinkOption.NOFOLLOW_LINKS)) {
            return files;
        }
        Path root;
        try {
            root = workspace.toRealPath();
        } catch (IOException ex) {
            return files;
        }
        // The one-element array is a counter shared by every recursive call, so MAX_FILES limits
        // the whole tree.
        walk(root, root, 0, files, new int[]{0});
        return files;
    }

    /**
     * A file is changed when it is new or its size or modification time differs from the baseline.
     * Example: a.txt at (10 bytes, 5000 ms) in the baseline and (10 bytes, 6000 ms) now is
     * recorded again. Files that disappeared are not pruned here, and all rows for the task are
     * returned.
     */
    public List<ArtifactVO> captureTurn(long taskId, Path workspace, Map<String, FileStamp> baseline) {
        Map<String, FileStamp> current = snapshot(workspace);
        Map<String, FileStamp> changed = new HashMap<>();
        for (Map.Entry<String, FileStamp> entry : current.entrySet()) {
            FileStamp previous = baseline.get(entry.getKey());
            if (!entry.getValue().equals(previous)) {
                changed.put(entry.getKey(), entry.getValue());
            }
        }
        if (!changed.isEmpty()) {
            record(workspace, taskId, changed);
        }
        return artifactMapper.findByTaskId(taskId).stream().map(this::toVO).toList();
    }

    /**
     * An unknown id, a path that no longer resolves to a regular file and a failed size read all
     * surface as 404.
     */
    public StoredArtifact open(String userId, long taskId, String artifactId) {
        ChatSession session = requireOwned(userId, taskId);
        TaskArtifact artifact = artifactMapper.findByTaskIdAndId(taskId, artifactId);
        if (artifact == null) {
            throw new BusinessException(404, "产物不存在");
        }
        Path workspace = workspaceLayout.forSession(session.getWorkspace());
        Path path = resolveArtifact(workspace, artifact.getRelativePath());
        try {
            return new StoredArtifact(path, artifact.getName(),
                    contentType(artifact.getName()), Files.size(path));
        } catch (IOException ex) {
            throw new BusinessException(404, "产物不存在");
        }
    }

    /**
     * Rows are soft-deleted with a timestamp, and the content-hash history for the task is removed
     * outright.
     */
    public void deleteByTaskId(long taskId) {
        String now = LocalDateTime.now().format(STORED_TIME);
        artifactMapper.softDeleteByTaskId(taskId, now);
        artifactMapper.deleteContentByTaskId(taskId);
    }

    /**
     * Example: a 40 MiB png is not text, so its limit is 32 MiB and the request fails with 413. A
     * .log file of 300 KiB exceeds the 256 KiB text limit and fails the same way.
     */
    public PreviewArtifact preview(String userId, long taskId, String artifactId) {
        StoredArtifact artifact = open(userId, taskId, artifactId);
        boolean text = TEXT_PREVIEW.contains(extension(artifact.name()));
        long limit = text ? TEXT_PREVIEW_LIMIT : binaryPreviewLimit(artifact.name());
        if (artifact.sizeBytes() > limit) {
            throw new BusinessException(413, "ARTIFACT_TOO_LARGE: 该文件超过预览上限，请下载后查看");
        }
        return new PreviewArtifact(
                artifact.path(), artifact.name(), artifact.contentType(),
                artifact.sizeBytes(), text);
    }

    /**
     * Matches the lower-cased text after the last dot; the sets do not overlap, so order of the
     * checks does not change the result. Example: Report.XLSX gives spreadsheet, and a name
     * without a dot gives file.
     */
    public static String artifactType(String name) {
        String extension = extension(name);
        if (DOCUMENT.contains(extension)) return "document";
        if (SPREADSHEET.contains(extension)) return "spreadsheet";
        if (PRESENTATION.contains(extension)) return "presentation";
        if ("pdf".equals(extension)) return "pdf";
        if (IMAGE.contains(extension)) return "image";
        if (WEB.contains(extension)) return "web";
        return "file";
    }

    /**
     * Version rule: a new path starts at 1. The same hash as the current row, or any hash already
     * in this path's content history, keeps the version; otherwise it goes up by one. Example:
     * content A is v1, B becomes v2, and going back to A stays v2. A file that cannot be resolved
     * or read throws and stops the remaining entries.
     */
    private void record(Path workspace, long taskId, Map<String, FileStamp> changed) {
        String now = LocalDateTime.now().format(STORED_TIME);
        Path root = workspace.toAbsolutePath().normalize();
        for (Map.Entry<String, FileStamp> entry : changed.entrySet()) {
            String relativePath = entry.getKey();
            Path path = resolveArtifact(root, relativePath);
            String sha = sha256(path);
            TaskArtifact existing = artifactMapper.findByTaskIdAndPath(taskId, relativePath);
            int version = 1;
            if (existing != null) {
                boolean sameContent = sha.equals(existing.getSha256());
                boolean seenBefore = artifactMapper.countContent(taskId, relativePath, sha) > 0;
                version = sameContent || seenBefore ? existing.getVersion() : existing.getVersion() + 1;
            }
            TaskArtifact artifact = new TaskArtifact();
            artifact.setId(UUID.randomUUID().toString());
            artifact.setTaskId(taskId);
            artifact.setTurnId(null);
            artifact.setRelativePath(relativePath);
            artifact.setName(path.getFileName().toString());
            artifact.setType(artifactType(artifact.getName()));
            artifact.setSizeBytes(entry.getValue().sizeBytes());
            artifact.setSha256(sha);
            artifact.setVersion(version);
            artifact.setPreviewable(previewable(artifact.getName()) ? 1 : 0);
            artifact.setCreatedAt(now);
            artifact.setUpdatedAt(now);
            artifactMapper.upsert(artifact);
            // The history row written here is what countContent checks on later runs to tell
            // returning content from new content.
            artifactMapper.insertContent(taskId, relativePath, sha, now);
        }
    }

    /**
     * A missing task and another user's task both give the same 404, so the response does not show
     * whether the id exists.
     */
    private ChatSession requireOwned(String userId, long taskId) {
        ChatSession session = sessionMapper.findById(taskId);
        if (session == null || !session.getUserId().equals(userId)) {
            throw new BusinessException(404, "任务不存在");
        }
        return session;
    }

    private void walk(Path root, Path directory, int depth, Map<String, FileStamp> files, int[] count) {
        if (depth > MAX_DEPTH || count[0] >= MAX_FILES) {
            return;
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory)) {
            for (Path entry : stream) {
                if (count[0] >= MAX_FILES) {
                    return;
                }
                String name = entry.getFileName().toString();
                // Symbolic links are skipped before any other check, so the walk never follows
                // them into or out of the workspace.
                if (Files.isSymbolicLink(entry)) {
                    continue;
                }
                if (Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS)) {
                    if (!IGNORED_DIRECTORIES.contains(name.toLowerCase(Locale.ROOT))) {
                        walk(root, entry, depth + 1, files, count);
                    }
                    continue;
                }
                // Sockets, devices and other non-regular entries are dropped along with debug.log
                // and any name starting with .dsh-session.
                if (!Files.isRegularFile(entry, LinkOption.NOFOLLOW_LINKS)
                        || IGNORED_FILES.contains(name.toLowerCase(Locale.ROOT))
                        || name.startsWith(".dsh-session")) {
                    continue;
                }
                BasicFileAttributes attributes;
                try {
                    attributes = Files.readAttributes(
                            entry, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                } catch (IOException ignored) {
                    continue;
                }
                // Backslashes become forward slashes so keys match stored relative paths on every
                // platform. The guard below drops any path that is blank or climbs out of the
                // root.
                String relative = root.relativize(entry).toString().replace('\\', '/');
                if (!relative.isBlank() && !relative.equals("..") && !relative.startsWith("../")) {
                    files.put(relative, new FileStamp(
                            attributes.size(), attributes.lastModifiedTime().toMillis()));
                    count[0]++;
                }
            }
        } catch (IOException ignored) {
        }
    }

    private Path resolveArtifact(Path workspace, String relativePath) {
        // Rejects blank, absolute and backslash-leading paths, and any path with a '..' segment;
        // a name such as a..b.txt is kept.
        if (relativePath == null || relativePath.isBlank()
                || relativePath.startsWith("/")
                || relativePath.startsWith("\\")
                || Arrays.asList(relativePath.split("[/\\\\]")).contains("..")) {
            throw new BusinessException(400, "产物路径无效");
        }
        // Path.startsWith compares whole name elements, so a sibling such as workspace2 does not
        // pass as inside workspace.
        Path root = workspace.toAbsolutePath().normalize();
        Path candidate = root.resolve(relativePath).normalize();
        if (!candidate.startsWith(root)) {
            throw new BusinessException(400, "产物路径无效");
        }
        try {
            // Resolving both sides to real paths catches a symbolic link inside the workspace that
            // points outside it. A file that no longer exists makes toRealPath throw, which is
            // reported as 404.
            Path realRoot = root.toRealPath();
            Path real = candidate.toRealPath();
            if (!real.startsWith(realRoot) || !Files.isRegularFile(real, LinkOption.NOFOLLOW_LINKS)) {
                throw new BusinessException(404, "产物不存在");
            }
            return real;
        } catch (IOException ex) {
            throw new BusinessException(404, "产物不存在");
        }
    }

    /**
     * Parses the stored yyyy-MM-dd HH:mm:ss text in the server's default zone. Unparsable or null
     * input gives 0, so scan then counts every file as changed.
     */
    private long createdEpoch(String value) {
        try {
            return LocalDateTime.parse(value, STORED_TIME)
                    .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (RuntimeException ex) {
            return Instant.EPOCH.toEpochMilli();
        }
    }

    /**
     * Streams the file in 64 KiB chunks so large files are hashed without loading them whole; read
     * returns -1 only at end of stream.
     */
    private String sha256(Path path) {
        try (InputStream input = Files.newInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                if (read > 0) {
                    digest.update(buffer, 0, read);
                }
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException ex) {
            throw new BusinessException(500, "无法读取产物");
        }
    }

    /**
     * Null size becomes 0, null version becomes 1, and only a stored previewable value of 1 maps
     * to true.
     */
    private ArtifactVO toVO(TaskArtifact artifact) {
        return new ArtifactVO(
                artifact.getId(), artifact.getTaskId(), artifact.getRelativePath(),
                artifact.getName(), artifact.getType(),
                artifact.getSizeBytes() == null ? 0 : artifact.getSizeBytes(), artifact.getSha256(),
                artifact.getVersion() == null ? 1 : artifact.getVersion(),
                Integer.valueOf(1).equals(artifact.getPreviewable()),
                artifact.getUpdatedAt());
    }

    /**
     * Only the Office Open XML formats are listed, so doc, xls and ppt files are stored as not
     * previewable.
     */
    private static boolean previewable(String name) {
        String extension = extension(name);
        return "pdf".equals(extension) || "docx".equals(extension)
                || "xlsx".equals(extension) || "pptx".equals(extension)
                || IMAGE.contains(extension) || TEXT_PREVIEW.contains(extension);
    }

    private static String contentType(String name) {
        String extension = extension(name);
        return switch (extension) {
            case "pdf" -> "application/pdf";
            case "png" -> "image/png";
            case "jpg", "jpeg" -> "image/jpeg";
            case "gif" -> "image/gif";
            case "webp" -> "image/webp";
            case "svg" -> "image/svg+xml";
            case "bmp" -> "image/bmp";
            case "avif" -> "image/avif";
            case "md", "markdown" -> "text/markdown;charset=UTF-8";
            case "csv" -> "text/csv;charset=UTF-8";
            case "tsv" -> "text/tab-separated-values;charset=UTF-8";
            // HTML is sent as plain text, so a browser shows the markup instead of rendering the
            // page.
            case "html", "htm" -> "text/plain;charset=UTF-8";
            case "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            case "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            case "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation";
            default -> TEXT_PREVIEW.contains(extension)
                    ? "text/plain;charset=UTF-8" : "application/octet-stream";
        };
    }

    /**
     * Takes the text after the last dot, lower-cased. Example: archive.tar.gz gives gz, .env gives
     * env, and README or a name ending in a dot gives an empty string.
     */
    private static String extension(String name) {
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * Record equality over both fields is the change test in captureTurn.
     */
    public record FileStamp(long sizeBytes, long modifiedMillis) {
    }

    public record StoredArtifact(Path path, String name, String contentType, long sizeBytes) {
    }

    public record PreviewArtifact(
            Path path,
            String name,
            String contentType,
            long sizeBytes,
            boolean text) {
    }

    /**
     * Example: pdf allows 64 MiB (67108864 bytes), images and docx, xlsx or pptx allow 32 MiB, and
     * any other type falls back to the 256 KiB text limit.
     */
    private static long binaryPreviewLimit(String name) {
        String extension = extension(name);
        if ("pdf".equals(extension)) return 64L * 1024 * 1024;
        if (IMAGE.contains(extension)) return 32L * 1024 * 1024;
        if ("docx".equals(extension) || "xlsx".equals(extension) || "pptx".equals(extension)) {
            return 32L * 1024 * 1024;
        }
        return TEXT_PREVIEW_LIMIT;
    }
}
