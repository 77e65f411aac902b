package com.gardatix.harness;

import com.gardatix.account.ModelRoute;
import com.gardatix.config.DshProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 联网搜索拥有独立密钥配置；未配置时按可审计顺序复用已有 DeepSeek 凭据。
 */
final class SearchApiKeyResolver {
    private static final Pattern SECTION = Pattern.compile("^\\s*\\[([^]]+)]\\s*$");
    /**
     * Only a double-quoted value on a single line matches. Other TOML value forms are ignored.
     */
    private static final Pattern BASE_URL = Pattern.compile("^\\s*base_url\\s*=\\s*\"([^\"]*)\"\\s*$");
    private static final Pattern BEARER_TOKEN = Pattern.compile(
            "^\\s*experimental_bearer_token\\s*=\\s*\"([^\"]*)\"\\s*$");
    private static final String DEEPSEEK_HOST = "api.deepseek.com";
    private final Supplier<String> environment;

    SearchApiKeyResolver() {
        this(() -> System.getenv("DEEPSEEK_API_KEY"));
    }

    SearchApiKeyResolver(Supplier<String> environment) {
        this.environment = environment;
    }

    record ResolvedKey(String value, String source) {
        boolean present() {
            return value != null && !value.isBlank();
        }
    }

    /**
     * Lookup order is: the explicit setting, then the model's own key on a DeepSeek route, then
     * DEEPSEEK_API_KEY, then the Codex config if that fallback is enabled. source names the step
     * that supplied the key. A blank value with source "none" means no key was found.
     */
    ResolvedKey resolve(ModelRoute model, DshProperties properties) {
        String explicit = properties.getSearchApiKey();
        if (present(explicit)) {
            return new ResolvedKey(explicit.trim(), "configuration");
        }
        if (model != null && isDeepSeekRoute(model) && model.hasApiKey()) {
            return new ResolvedKey(model.apiKey().trim(), "model");
        }
        // A null supplier counts as no environment key.
        String envKey = environment == null ? "" : environment.get();
        if (present(envKey)) {
            return new ResolvedKey(envKey.trim(), "environment");
        }
        if (properties.isCodexKeyFallback()) {
            Optional<String> codex = readCodexKey(codexConfigFile());
            if (codex.isPresent()) {
                return new ResolvedKey(codex.get(), "codex-config");
            }
        }
        return new ResolvedKey("", "none");
    }

    private static boolean present(String value) {
        return value != null && !value.isBlank();
    }

    private static boolean isDeepSeekRoute(ModelRoute model) {
        // The route qualifies if the provider name contains "deepseek" or the base URL contains
        // the DeepSeek host. Both checks ignore case.
        String provider = model.provider() == null ? "" : model.provider().toLowerCase(Locale.ROOT);
        String baseUrl = model.baseUrl() == null ? "" : model.baseUrl().toLowerCase(Locale.ROOT);
        return provider.contains("deepseek") || baseUrl.contains(DEEPSEEK_HOST);
    }

    static Path codexConfigFile() {
        String home = System.getenv("CODEX_HOME");
        // CODEX_HOME wins when it is non-blank. Otherwise the path is .codex under user.home.
        Path root = home != null && !home.isBlank()
                ? Path.of(home)
                : Path.of(System.getProperty("user.home", ""), ".codex");
        return root.resolve("config.toml");
    }

    static Optional<String> readCodexKey(Path config) {
        if (config == null || !Files.isRegularFile(config)) {
            return Optional.empty();
        }
        try {
            String text = Files.readString(config, StandardCharsets.UTF_8);
            String section = "";
            String baseUrl = "";
            String token = "";
            // A section is judged only when the next header or the end of the file is reached, so
            // the first qualifying section wins. Lines before any header belong to section "",
            // which never qualifies.
            for (String line : text.split("\\R")) {
                Matcher header = SECTION.matcher(line);
                if (header.matches()) {
                    if (isDeepSeekSection(section, baseUrl, token)) {
                        return Optional.of(token.trim());
                    }
                    section = header.group(1);
                    baseUrl = "";
                    token = "";
                    continue;
                }
                Matcher url = BASE_URL.matcher(line);
                if (url.matches()) {
                    baseUrl = url.group(1);
                    continue;
                }
                Matcher bearer = BEARER_TOKEN.matcher(line);
                if (bearer.matches()) {
                    token = bearer.group(1);
                }
            }
            return isDeepSeekSection(section, baseUrl, token)
                    ? Optional.of(token.trim())
                    : Optional.empty();
        } catch (IOException ex) {
            // An unreadable file is treated the same as a missing one.
            return Optional.empty();
        }
    }

    private static boolean isDeepSeekSection(String section, String baseUrl, String token) {
        // For example, [model_providers.ds] qualifies when its base_url contains api.deepseek.com
        // and its experimental_bearer_token is non-blank.
        return section.startsWith("model_providers.")
                && baseUrl.toLowerCase(Locale.ROOT).contains(DEEPSEEK_HOST)
                && token != null
                && !token.isBlank();
    }
}
