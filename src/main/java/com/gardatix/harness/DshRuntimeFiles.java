/*
 * Builds the per-model YAML patch that configures dsh, picks the file path that patch is written
 * to, and finds the dsh executable through its installed package.json. writePatch turns a
 * ModelRoute plus web-search settings into a fixed list of plugin entries, clamping the numeric
 * limits and quoting the free-text fields. patchFile names the file by workspace, provider and
 * config revision, so each revision gets its own patch. resolveBin and absolute only work on paths
 * and hold no state; the mapper field is used only to read package.json.
 */
package com.gardatix.harness;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.gardatix.account.ModelRoute;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** 生成 dsh 配置补丁并解析依赖入口。 */
final class DshRuntimeFiles {

    private final ObjectMapper objectMapper;

    DshRuntimeFiles(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    void writePatch(
            Path patch,
            Path plugin,
            Path crawlPlugin,
            ModelRoute model,
            String webEndpoint,
            int maxSearchResults,
            int fetchTimeoutMs,
            int maxFetchOutputChars
    ) throws IOException {
        // The parent directory is created first so the write below does not fail on a new runtime
        // directory.
        Files.createDirectories(patch.getParent());
        String pluginSpecifier = filePluginSpecifier(plugin);
        String webPluginSpecifier = filePluginSpecifier(crawlPlugin);
        // Only the exact value "anthropic-messages" selects that protocol; null or any other value
        // falls back to openai-completions.
        String api = "anthropic-messages".equals(model.apiProtocol()) ? "anthropic-messages" : "openai-completions";
        // Numbers are clamped rather than rejected: a contextWindow of 500 is written as 1000,
        // maxTokens 100 as 256, and maxSearchResults 80 as 50 or 0 as 1. Text values go through
        // yamlQuote, and the plugin names are already quote-escaped, so they are placed directly
        // inside single quotes.
        String content = "- id: llm-pi-ai\n"
                + "  config:\n"
                + "    providers:\n"
                + "      " + model.runtimeProvider() + ":\n"
                + "        displayName: " + yamlQuote(model.displayName()) + "\n"
                + "        apiKeyEnv: GARDATIX_MODEL_API_KEY\n"
                + "        api: " + api + "\n"
                + "        baseURL: " + yamlQuote(model.baseUrl()) + "\n"
                + "        models:\n"
                + "          - id: " + yamlQuote(model.modelName()) + "\n"
                + "            name: " + yamlQuote(model.displayName()) + "\n"
                + "            contextWindow: " + Math.max(1_000, model.contextWindow()) + "\n"
                + "            maxTokens: " + Math.max(256, model.maxOutputTokens()) + "\n"
                + "- id: web\n"
                + "  config:\n"
                + "    searchProvider: deepseek-search-api\n"
                + "    fetchProvider: crawl4ai\n"
                + "- id: web-deepseek-api\n"
                + "  config:\n"
                + "    apiKeyEnv: GARDATIX_SEARCH_API_KEY\n"
                + "    baseURL: " + yamlQuote(webEndpoint) + "\n"
                + "- id: tool-web\n"
                + "  config:\n"
                + "    search: true\n"
                + "    fetch: true\n"
                + "    searchMaxResults: " + Math.max(1, Math.min(50, maxSearchResults)) + "\n"
                + "    fetchTimeoutMs: " + Math.max(1_000, fetchTimeoutMs) + "\n"
                + "    fetchMaxOutputChars: " + Math.max(1_000, maxFetchOutputChars) + "\n"
                + "- insert:\n"
                + "    - id: local-buddy-stream\n"
                + "      name: '" + pluginSpecifier + "'\n"
                + "    - id: local-buddy-web\n"
                + "      name: '" + webPluginSpecifier + "'\n"
                + "    - id: tool-ask-user\n"
                + "      name: '@deepseek-ai/dsh-tool-ask-user'\n"
                + "      config:\n"
                + "        mode: legacy\n";
        // With no open options, writeString creates the file or truncates an existing one, so a
        // rewrite replaces the whole patch.
        Files.writeString(patch, content, StandardCharsets.UTF_8);
    }

    Path patchFile(Path runtimeDirectory, Path workspacePath, ModelRoute model) {
        // A root path has no file name, so it maps to "default".
        String workspace = workspacePath.getFileName() == null
                ? "default" : workspacePath.getFileName().toString();
        // A name with other characters, or longer than 80, becomes the hex of its hashCode, e.g.
        // "my proj" becomes an 8-or-fewer-digit hex string, so the file name only ever holds safe
        // characters.
        if (!workspace.matches("[A-Za-z0-9._-]{1,80}")) {
            workspace = Integer.toHexString(workspace.hashCode());
        }
        // E.g. provider "gardatix-foo", revision 3 in workspace "proj" gives
        // "patches/proj-foo-r3.yml". A revision below 1 is written as r1.
        String modelKey = model.runtimeProvider().replace("gardatix-", "");
        // replace drops every "gardatix-" in the provider, not only a leading one.
        return runtimeDirectory.resolve("patches").resolve(workspace + '-' + modelKey
                + "-r" + Math.max(1, model.configRevision()) + ".yml");
    }

    Path resolveBin(Path harnessRoot) throws IOException {
        Path packageJson = harnessRoot.resolve("node_modules")
                .resolve("@deepseek-ai")
                .resolve("dsh")
                .resolve("package.json");
        // This is checked before parsing so a missing install gives a clear message instead of an
        // IO error.
        if (!Files.isRegularFile(packageJson)) {
            throw new IllegalStateException("未安装 @deepseek-ai/dsh，请先在 harness 目录执行 npm install");
        }
        JsonNode root = objectMapper.readTree(packageJson.toFile());
        JsonNode binNode = root.path("bin");
        // "bin" may be a single string or an object of command names; from an object only the
        // "dsh" entry is used, and a missing entry reads as "" and is rejected below.
        String relativePath = binNode.isTextual() ? binNode.asText() : binNode.path("dsh").asText();
        if (relativePath == null || relativePath.isBlank()) {
            throw new IllegalStateException("@deepseek-ai/dsh 没有可执行入口");
        }
        // A relative entry such as "./bin/dsh.js" is resolved against the package directory and
        // normalized.
        Path bin = packageJson.getParent().resolve(relativePath).normalize();
        if (!Files.isRegularFile(bin)) {
            throw new IllegalStateException("找不到 dsh 入口: " + bin);
        }
        return bin;
    }

    static Path absolute(String path) {
        // null is treated as the empty path, which resolves to the current working directory.
        Path result = Path.of(path == null ? "" : path);
        if (!result.isAbsolute()) {
            result = Path.of("").toAbsolutePath().resolve(result);
        }
        return result.normalize();
    }

    private static String filePluginSpecifier(Path plugin) {
        // The file URI is embedded in a single-quoted YAML scalar, so any single quote is doubled.
        return plugin.toUri().toString().replace("'", "''");
    }

    private static String yamlQuote(String value) {
        String text = value == null ? "" : value;
        // E.g. O'Neil becomes 'O''Neil'; null becomes ''.
        return "'" + text.replace("'", "''") + "'";
    }
}
