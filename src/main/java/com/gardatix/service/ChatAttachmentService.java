/*
 * Stores uploaded files for a chat under generated names and checks and loads the ones a prompt
 * refers to. store saves each file as a random UUID plus the original's extension and returns its
 * display name, kind and stored name. prepare accepts only stored names of that exact shape that
 * exist as files, and reads images into Base64. Both build the directory from the session's
 * workspace and id, so a chat's attachments are found only through that chat.
 */
package com.gardatix.service;

import com.gardatix.dto.ChatAttachmentVO;
import com.gardatix.entity.ChatSession;
import com.gardatix.harness.WorkspaceLayout;
import com.gardatix.platform.common.BusinessException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

/**
 * Keeps a chat's uploads under {@code <workspace>/uploads/<sessionId>/<uuid>.<ext>} and turns the
 * ones a prompt names back into what the prompt composer needs.
 */
@Component
public class ChatAttachmentService {
    /**
     * Only these five extensions count as images; every other file, with or without an extension,
     * is of kind "file".
     */
    private static final Map<String, String> IMAGE_TYPES = Map.of(
            "png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif", "webp", "image/webp");
    /**
     * Extensions longer than 16 characters, or holding anything but lowercase letters and digits,
     * are dropped rather than shortened.
     */
    private static final Pattern EXTENSION = Pattern.compile("^[a-z0-9]{1,16}$");
    /**
     * Matches only names store can produce: a lowercase UUID string with an optional extension, so
     * a name with a slash or ".." never reaches resolve.
     */
    private static final Pattern STORED_NAME = Pattern.compile(
            "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}(\\.[a-z0-9]{1,16})?$");

    private final WorkspaceLayout workspaceLayout;

    public ChatAttachmentService(WorkspaceLayout workspaceLayout) {
        this.workspaceLayout = workspaceLayout;
    }

    public record PreparedAttachment(String name, String kind, String mimeType, String imageData, String absolutePath) {}

    public List<ChatAttachmentVO> store(ChatSession session, List<MultipartFile> files) {
        if (files == null || files.isEmpty()) {
            throw new BusinessException(400, "请选择附件");
        }
        Path directory = uploads(session);
        List<ChatAttachmentVO> stored = new ArrayList<>();
        try {
            // createDirectories does nothing when the directory already exists, so later uploads
            // to the same chat share it.
            Files.createDirectories(directory);
            for (MultipartFile file : files) {
                String name = displayName(file.getOriginalFilename());
                String extension = extension(name);
                // The client's file name never reaches the disk; for example, "Photo.PNG" is saved
                // as "<uuid>.png".
                String storedName = UUID.randomUUID() + (extension.isEmpty() ? "" : "." + extension);
                try (InputStream input = file.getInputStream()) {
                    Files.copy(input, directory.resolve(storedName), StandardCopyOption.REPLACE_EXISTING);
                }
                // The kind comes from the stored name's extension, so "Photo.PNG" is reported as
                // an image.
                stored.add(new ChatAttachmentVO(name, kindOf(storedName), storedName));
            }
        } catch (IOException ex) {
            throw new BusinessException(500, "附件保存失败");
        }
        return stored;
    }

    /** The kind is decided again from the stored file, whatever the client sent. */
    public List<PreparedAttachment> prepare(ChatSession session, List<ChatAttachmentVO> attachments) {
        List<PreparedAttachment> prepared = new ArrayList<>();
        if (attachments == null) {
            return prepared;
        }
        Path directory = uploads(session);
        for (ChatAttachmentVO attachment : attachments) {
            String storedName = attachment.storedName();
            // Checks the name's shape before touching the file system, then requires an existing
            // regular file.
            if (storedName == null || !STORED_NAME.matcher(storedName).matches()
                    || !Files.isRegularFile(directory.resolve(storedName))) {
                throw new BusinessException(400, "附件不存在");
            }
            Path path = directory.resolve(storedName);
            // Names are cleaned again here, since they arrive from the client with the prompt.
            String name = attachment.name() == null || attachment.name().isBlank()
                    ? storedName : displayName(attachment.name());
            String kind = kindOf(storedName);
            String mimeType = IMAGE_TYPES.getOrDefault(extension(storedName), "application/octet-stream");
            String imageData = null;
            if ("image".equals(kind)) {
                try {
                    // The whole image is read into memory and encoded.
                    imageData = Base64.getEncoder().encodeToString(Files.readAllBytes(path));
                } catch (IOException ex) {
                    throw new BusinessException(400, "附件不存在");
                }
            }
            prepared.add(new PreparedAttachment(name, kind, mimeType, imageData, path.toString()));
        }
        return prepared;
    }

    private Path uploads(ChatSession session) {
        return workspaceLayout.forSession(session.getWorkspace())
                .resolve("uploads").resolve(String.valueOf(session.getId()));
    }

    private static String kindOf(String storedName) {
        return IMAGE_TYPES.containsKey(extension(storedName)) ? "image" : "file";
    }

    private static String displayName(String value) {
        String name = value == null ? "" : value;
        // Keeps what follows the last '/' or '\\', so "C:\\docs\\a.txt" becomes "a.txt"; a name
        // ending in a separator becomes empty and falls back to the default.
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        name = name.replaceAll("\\p{Cntrl}", "").strip();
        return name.isEmpty() ? "附件" : name;
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        // "archive.TAR.GZ" gives "gz", and a name without a dot gives "" because the empty string
        // fails the pattern.
        String extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        return EXTENSION.matcher(extension).matches() ? extension : "";
    }
}
