package com.gardatix.account;

public record ModelRoute(
        String id,
        String displayName,
        String provider,
        String apiProtocol,
        String baseUrl,
        String modelName,
        String apiKey,
        int configRevision,
        int contextWindow,
        int maxOutputTokens) {

    public boolean hasApiKey() {
        return apiKey != null && !apiKey.isBlank();
    }

    /**
     * For example, id "Qwen 2.5" gives "gardatix-qwen-2-5". Each character outside a-z, 0-9 and
     * "-" becomes "-" after lowercasing.
     */
    public String runtimeProvider() {
        String safe = id == null ? "unknown" : id.toLowerCase().replaceAll("[^a-z0-9-]", "-");
        return "gardatix-" + safe;
    }
}
