/*
 * Keeps a file library as rows in library_item and library_item_version, with one file per version
 * under a root directory at "<itemId>/<version>". Uploads and saved task artifacts create an item
 * at version 1. addVersion copies a new file under a row lock and keeps it only when its SHA-256
 * differs from the current one. Reads and writes pass through requireAccess, requireVisible or
 * requireWritable, which load the row and check personal ownership or project rights through
 * ProjectService. Deletion only sets deleted_at, which list and restore rely on, and every public
 * method first requires the LIBRARY feature.
 */
package com.gardatix.library;

import com.gardatix.config.AppFeatures;
import com.gardatix.platform.common.BusinessException;
import com.gardatix.project.ProjectService;
import com.gardatix.service.ArtifactService;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Service
public class LibraryService {

    /**
     * Timestamps are written as strings in this pattern; being fixed-width and zero-padded, they
     * compare in time order even as text, down to whole seconds.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes, checked by requireUpload for multipart uploads only;
     * saveArtifact does not check it.
     */
    private static final long MAX_BYTES = 20L * 1024L * 1024L;

    private final JdbcTemplate jdbcTemplate;
    private final AppFeatures features;
    private final ProjectService projectService;
    private final ArtifactService artifactService;
    /**
     * Absolute, normalized directory that holds every version file; storagePath, resolveStorage
     * and deleteStorage use startsWith against it to keep resolved paths inside.
     */
    private final Path root;

    public LibraryService(
            JdbcTemplate jdbcTemplate,
            AppFeatures features,
            ProjectService projectService,
            ArtifactService artifactService,
            @Value("${app.library.dir:./data/library}") String libraryDir
    ) {
        this.jdbcTemplate = jdbcTemplate;
        this.features = features;
        this.projectService = projectService;
        this.artifactService = artifactService;
        // Normalizing turns a relative setting such as "./data/library" into an absolute path
        // without "." segments, so the startsWith checks compare paths of the same form.
        this.root = Path.of(libraryDir).toAbsolutePath().normalize();
    }

    /**
     * A blank scope means PERSONAL, and the name filter is a case-insensitive substring match. The
     * first two parameters let an empty keyword switch the filter off, because "? = ''" is then
     * true. For example, the query " Report " becomes keyword "report" and pattern "%report%".
     */
    public List<LibraryApi.LibraryItem> list(String userId, String scope, String projectId, String query, boolean trash) {
        features.require(AppFeatures.Feature.LIBRARY);
        String normalizedScope = scope == null || scope.isBlank() ? "PERSONAL" : scope.strip().toUpperCase(Locale.ROOT);
        String keyword = query == null ? "" : query.strip().toLowerCase(Locale.ROOT);
        String like = "%" + keyword + "%";
        StringBuilder sql = new StringBuilder("""
                SELECT id, owner_id, project_id, name, content_type, size_bytes, sha256,
                       current_version, source_task_id, source_artifact_id, deleted_at,
                       created_at, updated_at
                FROM library_item
                WHERE (? = '' OR lower(name) LIKE ?)
                """);
        List<Object> args = new ArrayList<>();
        args.add(keyword);
        args.add(like);
        // PROJECT scope, or TRASH with a project id, filters by project and needs membership;
        // TRASH without a project id falls to the next branch and shows the caller's own personal
        // items.
        if ("PROJECT".equals(normalizedScope) || ("TRASH".equals(normalizedScope) && projectId != null && !projectId.isBlank())) {
            if (projectId == null || projectId.isBlank()) {
                throw new BusinessException(400, "项目资料库缺少项目标识");
            }
            projectService.requireMember(userId, projectId);
            sql.append(" AND project_id = ?");
            args.add(projectId);
        } else if ("TRASH".equals(normalizedScope)) {
            sql.append(" AND owner_id = ? AND project_id IS NULL");
            args.add(userId);
        } else if ("PERSONAL".equals(normalizedScope)) {
            sql.append(" AND owner_id = ? AND project_id IS NULL");
            args.add(userId);
        } else {
            throw new BusinessException(400, "资料库范围不合法");
        }
        // TRASH scope always selects deleted rows whatever the trash flag says; for the other
        // scopes the flag chooses between deleted and live rows.
        sql.append(trash || "TRASH".equals(normalizedScope) ? " AND deleted_at IS NOT NULL" : " AND deleted_at IS NULL");
        // Since updated_at has only second resolution, id DESC breaks ties so rows with equal
        // times keep a fixed order.
        sql.append(" ORDER BY updated_at DESC, id DESC");
        return jdbcTemplate.query(sql.toString(), itemMapper(), args.toArray());
    }

    /**
     * A null or blank projectId makes a personal item; otherwise editor rights on the project are
     * needed. The file is copied to disk as version 1 before the rows are inserted, so its hash is
     * known for both rows. A blank display name falls back to the uploaded file's original name.
     */
    @Transactional
    public LibraryApi.LibraryItem upload(String userId, String projectId, String displayName, MultipartFile file) {
        features.require(AppFeatures.Feature.LIBRARY);
        requireUpload(file);
        String storedProject = normalizedProject(userId, projectId, true);
        String name = safeName(displayName == null || displayName.isBlank() ? file.getOriginalFilename() : displayName);
        String contentType = contentType(file);
        String id = UUID.randomUUID().toString();
        String now = now();
        String sha = storeFile(id, 1, file);
        long size = file.getSize();
        try {
            jdbcTemplate.update("""
                    INSERT INTO library_item (
                        id, owner_id, project_id, name, content_type, size_bytes, sha256,
                        current_version, created_at, updated_at
                    ) VALUES (?, ?, ?, ?, ?, ?, ?, 1, ?, ?)
                    """, id, userId, storedProject, name, contentType, size, sha, now, now);
        } catch (DataIntegrityViolationException exception) {
            // Rolling back the transaction undoes only database work, so the directory written by
            // storeFile is removed here before the 409 is raised.
            deleteStorage(id);
            throw new BusinessException(409, "同名资料已经存在，请新增版本或在回收站恢复");
        }
        jdbcTemplate.update("""
                INSERT INTO library_item_version (
                    item_id, version, content_type, size_bytes, sha256, storage_key, created_by, created_at
                ) VALUES (?, 1, ?, ?, ?, ?, ?, ?)
                """, id, contentType, size, sha, storageKey(id, 1), userId, now);
        // Re-reads the row through the access checks so the caller gets the stored values,
        // including the scope that itemMapper derives.
        return requireVisible(userId, id);
    }

    /**
     * Works like upload, but the content is copied from the path of an artifact opened through
     * ArtifactService for the task. Size and content type come from the artifact, and the task and
     * artifact ids are stored on the item.
     */
    @Transactional
    public LibraryApi.LibraryItem saveArtifact(String userId, long taskId, String artifactId, String projectId) {
        features.require(AppFeatures.Feature.LIBRARY);
        String storedProject = normalizedProject(userId, projectId, true);
        ArtifactService.StoredArtifact artifact = artifactService.open(userId, taskId, artifactId);
        String id = UUID.randomUUID().toString();
        String now = now();
        String sha = storePath(id, 1, artifact.path());
        long size = artifact.sizeBytes();
        String name = safeName(artifact.name());
        try {
            jdbcTemplate.update("""
                    INSERT INTO library_item (
                        id, owner_id, project_id, name, content_type, size_bytes, sha256,
                        current_version, source_task_id, source_artifact_id, created_at, updated_at
                    ) VALUES (?, ?, ?, ?, ?, ?, ?, 1, ?, ?, ?, ?)
                    """, id, userId, storedProject, name, artifact.contentType(), size, sha,
                    taskId, artifactId, now, now);
        } catch (DataIntegrityViolationException exception) {
            // As in upload, the copied file is outside the transaction and must be removed by hand
            // when the insert fails.
            deleteStorage(id);
            throw new BusinessException(409, "同名资料已经存在，请从产物版本中更新");
        }
        jdbcTemplate.update("""
                INSERT INTO library_item_version (
                    item_id, version, content_type, size_bytes, sha256, storage_key, created_by, created_at
                ) VALUES (?, 1, ?, ?, ?, ?, ?, ?)
                """, id, artifact.contentType(), size, sha, storageKey(id, 1), userId, now);
        return requireVisible(userId, id);
    }

    @Transactional
    public LibraryApi.LibraryItem addVersion(String userId, String itemId, MultipartFile file) {
        features.require(AppFeatures.Feature.LIBRARY);
        requireUpload(file);
        // The row lock makes concurrent uploads for one item take version numbers one at a time.
        jdbcTemplate.queryForList("SELECT id FROM library_item WHERE id = ? FOR UPDATE", itemId);
        // The access check reads the row after the lock is taken, so the current_version read here
        // cannot change before this transaction ends.
        LibraryApi.LibraryItem current = requireWritable(userId, itemId);
        // For example, if current version is 3, the new file is stored at "<itemId>/4" and the
        // item moves to 4.
        int version = current.currentVersion() + 1;
        String sha = storeFile(itemId, version, file);
        // Content identical to the current version is not kept: the copied file is removed and the
        // unchanged item is returned, so version numbers only advance on a real change.
        if (sha.equals(current.sha256())) {
            deleteVersionStorage(itemId, version);
            return current;
        }
        String contentType = contentType(file);
        long size = file.getSize();
        String now = now();
        // The item row and the new history row are written in one transaction, so current_version
        // always has a matching version row after commit.
        jdbcTemplate.update("""
                UPDATE library_item
                SET content_type = ?, size_bytes = ?, sha256 = ?, current_version = ?, updated_at = ?
                WHERE id = ?
                """, contentType, size, sha, version, now, itemId);
        jdbcTemplate.update("""
                INSERT INTO library_item_version (
                    item_id, version, content_type, size_bytes, sha256, storage_key, created_by, created_at
                ) VALUES (?, ?, ?, ?, ?, ?, ?, ?)
                """, itemId, version, contentType, size, sha, storageKey(itemId, version), userId, now);
        return requireVisible(userId, itemId);
    }

    /**
     * Needs only read access, which does not check deleted_at, so the history of a trashed item
     * can still be listed; newest version first.
     */
    public List<LibraryApi.LibraryVersion> versions(String userId, String itemId) {
        features.require(AppFeatures.Feature.LIBRARY);
        requireAccess(userId, itemId);
        return jdbcTemplate.query("""
                SELECT item_id, version, size_bytes, sha256, created_by, created_at
                FROM library_item_version
                WHERE item_id = ?
                ORDER BY version DESC
                """, (resultSet, rowNum) -> new LibraryApi.LibraryVersion(
                resultSet.getString("item_id"),
                resultSet.getInt("version"),
                resultSet.getLong("size_bytes"),
                resultSet.getString("sha256"),
                resultSet.getString("created_by"),
                resultSet.getString("created_at")
        ), itemId);
    }

    /**
     * Soft delete needing write access: the row and all version files stay, which is what lets
     * restore bring the item back.
     */
    @Transactional
    public void delete(String userId, String itemId) {
        features.require(AppFeatures.Feature.LIBRARY);
        requireWritable(userId, itemId);
        jdbcTemplate.update("""
                UPDATE library_item SET deleted_at = ?, deleted_by = ?, updated_at = ? WHERE id = ?
                """, now(), userId, now(), itemId);
    }

    /**
     * Clears the deletion markers; the final requireVisible then succeeds because deleted_at is
     * now NULL.
     */
    @Transactional
    public LibraryApi.LibraryItem restore(String userId, String itemId) {
        features.require(AppFeatures.Feature.LIBRARY);
        requireWritable(userId, itemId);
        jdbcTemplate.update("""
                UPDATE library_item SET deleted_at = NULL, deleted_by = NULL, updated_at = ? WHERE id = ?
                """, now(), itemId);
        return requireVisible(userId, itemId);
    }

    /**
     * Serves only items that are not deleted. It finds the storage key of the current version,
     * resolves it under root and checks that a regular file exists there. A missing version row or
     * a missing file both give 404, and name, type and size come from the item row.
     */
    public StoredFile open(String userId, String itemId) {
        features.require(AppFeatures.Feature.LIBRARY);
        LibraryApi.LibraryItem item = requireVisible(userId, itemId);
        String key = jdbcTemplate.query("""
                        SELECT storage_key FROM library_item_version WHERE item_id = ? AND version = ?
                        """, (resultSet, rowNum) -> resultSet.getString(1), itemId, item.currentVersion()).stream()
                .findFirst()
                .orElseThrow(() -> new BusinessException(404, "资料不存在"));
        // The key comes from the database, so it is still resolved against root and rejected as
        // not found if its normalized path leaves root.
        Path path = resolveStorage(key);
        if (!Files.isRegularFile(path)) {
            throw new BusinessException(404, "资料不存在");
        }
        return new StoredFile(path, item.name(), item.contentType(), item.sizeBytes());
    }

    /**
     * Adds the deleted check to requireAccess; a trashed item gets the same 404 as a missing one
     * on these read paths.
     */
    private LibraryApi.LibraryItem requireVisible(String userId, String itemId) {
        LibraryApi.LibraryItem item = requireAccess(userId, itemId);
        if (item.deletedAt() != null) {
            throw new BusinessException(404, "资料不存在");
        }
        return item;
    }

    /**
     * Personal items may be changed only by their owner. Project items need editor rights,
     * stricter than the membership that requireAccess already checked first.
     */
    private LibraryApi.LibraryItem requireWritable(String userId, String itemId) {
        LibraryApi.LibraryItem item = requireAccess(userId, itemId);
        if (item.projectId() == null) {
            if (!userId.equals(item.ownerId())) {
                throw new BusinessException(404, "资料不存在");
            }
        } else {
            projectService.requireEditorAccess(userId, item.projectId());
        }
        return item;
    }

    /**
     * A personal item owned by someone else gives the same 404 as a missing id, so a caller cannot
     * tell the two cases apart.
     */
    private LibraryApi.LibraryItem requireAccess(String userId, String itemId) {
        features.require(AppFeatures.Feature.LIBRARY);
        return find(itemId, item -> {
            if (item.projectId() == null) {
                if (!userId.equals(item.ownerId())) {
                    throw new BusinessException(404, "资料不存在");
                }
            } else {
                projectService.requireMember(userId, item.projectId());
            }
            return item;
        });
    }

    /**
     * Loads the row by id, throws 404 when none exists, then hands it to the guard, which either
     * throws or returns the item.
     */
    private LibraryApi.LibraryItem find(String itemId, Function<LibraryApi.LibraryItem, LibraryApi.LibraryItem> guard) {
        List<LibraryApi.LibraryItem> rows = jdbcTemplate.query("""
                SELECT id, owner_id, project_id, name, content_type, size_bytes, sha256,
                       current_version, source_task_id, source_artifact_id, deleted_at,
                       created_at, updated_at
                FROM library_item WHERE id = ?
                """, itemMapper(), itemId);
        LibraryApi.LibraryItem item = rows.stream().findFirst().orElseThrow(() -> new BusinessException(404, "资料不存在"));
        return guard.apply(item);
    }

    /**
     * The scope is derived, not stored: a NULL project_id maps to PERSONAL and any other value to
     * PROJECT. source_task_id is read with getObject so NULL stays null instead of becoming 0.
     */
    private RowMapper<LibraryApi.LibraryItem> itemMapper() {
        return (resultSet, rowNum) -> new LibraryApi.LibraryItem(
                resultSet.getString("id"),
                resultSet.getString("name"),
                resultSet.getString("project_id") == null ? "PERSONAL" : "PROJECT",
                resultSet.getString("project_id"),
                resultSet.getString("owner_id"),
                resultSet.getString("content_type"),
                resultSet.getLong("size_bytes"),
                resultSet.getString("sha256"),
                resultSet.getInt("current_version"),
                (Long) resultSet.getObject("source_task_id"),
                resultSet.getString("source_artifact_id"),
                resultSet.getString("deleted_at"),
                resultSet.getString("created_at"),
                resultSet.getString("updated_at")
        );
    }

    /**
     * A blank id returns null, meaning a personal item; otherwise the stripped id is checked for
     * editor or member rights and returned. Both callers here pass writable as true.
     */
    private String normalizedProject(String userId, String projectId, boolean writable) {
        if (projectId == null || projectId.isBlank()) {
            return null;
        }
        if (writable) {
            projectService.requireEditorAccess(userId, projectId.strip());
        } else {
            projectService.requireMember(userId, projectId.strip());
        }
        return projectId.strip();
    }

    /**
     * Writes the upload to root/<id>/<version>, replacing any file already there. It then hashes
     * the written file, so the digest matches what is on disk, and turns I/O failures into a 500.
     */
    private String storeFile(String id, int version, MultipartFile file) {
        Path target = storagePath(id, version);
        try {
            Files.createDirectories(target.getParent());
            try (InputStream input = file.getInputStream()) {
                Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
            }
            return sha256(target);
        } catch (IOException exception) {
            throw new BusinessException(500, "资料保存失败");
        }
    }

    /**
     * Same as storeFile, but copies from a filesystem path instead of a multipart stream.
     */
    private String storePath(String id, int version, Path source) {
        Path target = storagePath(id, version);
        try {
            Files.createDirectories(target.getParent());
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            return sha256(target);
        } catch (IOException exception) {
            throw new BusinessException(500, "资料保存失败");
        }
    }

    private Path storagePath(String id, int version) {
        // For example, id "abc" with version 2 resolves to root/abc/2; an id with "../" segments
        // would normalize outside root and is rejected.
        Path candidate = root.resolve(id).resolve(String.valueOf(version)).normalize();
        if (!candidate.startsWith(root)) {
            throw new BusinessException(400, "资料存储标识无效");
        }
        return candidate;
    }

    private Path resolveStorage(String storageKey) {
        Path candidate = root.resolve(storageKey).normalize();
        if (!candidate.startsWith(root)) {
            throw new BusinessException(404, "资料不存在");
        }
        return candidate;
    }

    /**
     * Relative key stored in the version rows; it follows the same layout as storagePath, so
     * resolveStorage(storageKey(id, v)) gives the same path as storagePath(id, v).
     */
    private String storageKey(String id, int version) {
        return id + "/" + version;
    }

    /**
     * Removes the item's whole directory with every version in it, and returns quietly when the
     * path lies outside root or does not exist.
     */
    private void deleteStorage(String id) {
        try {
            Path itemRoot = root.resolve(id).normalize();
            if (!itemRoot.startsWith(root) || !Files.exists(itemRoot)) {
                return;
            }
            try (Stream<Path> stream = Files.walk(itemRoot)) {
                // Reverse order puts children before their parents, so each directory is already
                // empty by the time it is deleted.
                List<Path> paths = stream.sorted(Comparator.reverseOrder()).toList();
                for (Path path : paths) {
                    Files.deleteIfExists(path);
                }
            }
        } catch (IOException ignored) {
            // Best-effort cleanup; failures are ignored.
        }
    }

    /**
     * Removes only the one version file, leaving the item's earlier versions in place.
     */
    private void deleteVersionStorage(String id, int version) {
        try {
            Files.deleteIfExists(storagePath(id, version));
        } catch (IOException ignored) {
            // Best-effort cleanup; failures are ignored.
        }
    }

    /**
     * A null or empty file is rejected, as is anything over 20,971,520 bytes; a file of exactly
     * that size is accepted.
     */
    private static void requireUpload(MultipartFile file) {
        if (file == null || file.isEmpty()) {
            throw new BusinessException(400, "请选择要导入的资料文件");
        }
        if (file.getSize() > MAX_BYTES) {
            throw new BusinessException(400, "单个资料不能超过 20MB");
        }
    }

    /**
     * Reads the file in 64 KiB chunks so the whole file is never held in memory, and returns the
     * digest as 64 lowercase hex characters.
     */
    private static String sha256(Path path) {
        try (InputStream input = Files.newInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[64 * 1024];
            int read;
            // read returns -1 only at end of stream; a zero-length read is skipped, not treated as
            // the end.
            while ((read = input.read(buffer)) >= 0) {
                if (read > 0) {
                    digest.update(buffer, 0, read);
                }
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException exception) {
            throw new BusinessException(500, "资料摘要计算失败");
        }
    }

    /**
     * Keeps only the text after the last '/' or '\', drops control characters and trims. An empty
     * result, "." or ".." becomes the default name. For example, "C:\docs\a.pdf" becomes "a.pdf".
     */
    private static String safeName(String value) {
        String name = value == null ? "" : value;
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        name = name.replaceAll("\\p{Cntrl}", "").strip();
        if (name.isEmpty() || ".".equals(name) || "..".equals(name)) {
            name = "未命名资料";
        }
        // Names over 255 characters keep their last 255, so the file extension survives the cut.
        return name.length() > 255 ? name.substring(name.length() - 255) : name;
    }

    /**
     * A missing, blank or unparseable content type becomes application/octet-stream; parsing also
     * rewrites valid values into MediaType's own text form.
     */
    private static String contentType(MultipartFile file) {
        String value = file.getContentType();
        if (value == null || value.isBlank()) {
            return "application/octet-stream";
        }
        try {
            return MediaType.parseMediaType(value).toString();
        } catch (RuntimeException exception) {
            return "application/octet-stream";
        }
    }

    /**
     * Uses the server's local clock with no time zone, in the FORMATTER pattern.
     */
    private static String now() {
        return LocalDateTime.now().format(FORMATTER);
    }

    /**
     * What open returns: the on-disk path of the current version plus the item's display name,
     * content type and size.
     */
    public record StoredFile(Path path, String name, String contentType, long sizeBytes) {
    }
}
