package com.gardatix.harness;

import com.gardatix.config.DshProperties;
import com.gardatix.platform.common.BusinessException;

import java.nio.file.Path;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

@Component
public class WorkspaceLayout {
    private static final Pattern USER_ID = Pattern.compile(
            "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");
    private final DshProperties properties;

    public WorkspaceLayout(DshProperties properties) {
        this.properties = properties;
    }

    public Path forUser(String userId) {
        // Only a UUID-shaped id is accepted, which rules out separators and dot segments.
        if (userId == null || !USER_ID.matcher(userId).matches()) {
            throw new BusinessException(400, "用户无效");
        }
        Path users = usersRoot();
        Path dir = users.resolve(userId).normalize();
        // After normalizing, the directory must sit exactly one level below users.
        if (!dir.startsWith(users) || !users.equals(dir.getParent())) {
            throw new BusinessException(400, "用户无效");
        }
        return dir;
    }

    public Path forSession(String stored) {
        if (stored == null || stored.isBlank()) {
            throw new BusinessException(400, "工作区无效");
        }
        Path path = absolute(stored);
        // A stored path may point under the current users directory or under a users directory
        // beside the configured workspace. Anything else is rejected.
        if (isUserWorkspace(path, usersRoot()) || isUserWorkspace(path, legacyUsersRoot())) {
            return path;
        }
        throw new BusinessException(400, "工作区无效");
    }

    private Path configuredWorkspace() {
        return absolute(properties.getWorkspace());
    }

    private Path usersRoot() {
        return configuredWorkspace().resolve("users").normalize();
    }

    private Path legacyUsersRoot() {
        Path parent = configuredWorkspace().getParent();
        // A workspace at a filesystem root has no parent to hold that directory.
        if (parent == null) {
            throw new IllegalStateException("工作区路径无效");
        }
        return parent.resolve("users").normalize();
    }

    private static boolean isUserWorkspace(Path path, Path usersRoot) {
        Path name = path.getFileName();
        return usersRoot.equals(path.getParent())
                && name != null
                && USER_ID.matcher(name.toString()).matches()
                && path.startsWith(usersRoot);
    }

    private static Path absolute(String value) {
        // Relative or empty values resolve against the working directory, and null is treated as
        // empty.
        Path path = Path.of(value == null ? "" : value);
        if (!path.isAbsolute()) {
            path = Path.of("").toAbsolutePath().resolve(path);
        }
        return path.normalize();
    }
}
