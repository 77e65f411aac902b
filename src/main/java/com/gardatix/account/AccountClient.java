/*
 * Calls the internal account service over HTTP to fetch a stored API key setting and to resolve
 * which model a user's request should use. A single RestClient, built once with the configured
 * base URL and the internal token header, serves both calls. The key lookup falls back to an empty
 * string on any failure. Model resolution turns every failure into a BusinessException: 404 when
 * no model comes back or the server answers 404, and 503 for any other error.
 */
package com.gardatix.account;

import com.gardatix.platform.common.ApiResponse;
import com.gardatix.platform.common.BusinessException;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.util.UriBuilder;

@Component
public class AccountClient {
    private static final Logger log = LoggerFactory.getLogger(AccountClient.class);

    private final RestClient restClient;

    public AccountClient(
            @Value("${app.account-base-url}") String accountBaseUrl,
            @Value("${app.internal-token}") String internalToken) {
        // The token goes out as a default header on every request, so the receiving service can
        // check it with InternalTokenVerifier against the same app.internal-token property.
        this.restClient = RestClient.builder()
                .baseUrl(accountBaseUrl)
                .defaultHeader(InternalTokenVerifier.HEADER, internalToken)
                .build();
    }

    /**
     * Never throws a RuntimeException: a null body, a null data, a null key or any failed call all
     * yield "", so callers treat an empty string as no key configured.
     */
    public String getDeepseekApiKey() {
        try {
            ApiResponse<KeyBody> response = restClient.get()
                    .uri("/internal/settings/deepseek-api-key")
                    .retrieve()
                    .body(new ParameterizedTypeReference<>() {});
            if (response == null || response.data() == null || response.data().apiKey() == null) {
                return "";
            }
            return response.data().apiKey();
        } catch (RuntimeException ex) {
            log.warn("读取 DEEPSEEK_API_KEY 失败: {}", ex.getMessage());
            return "";
        }
    }

    public ModelRoute resolveModel(String userId, String modelId) {
        try {
            ApiResponse<ModelBody> response = restClient.get()
                    .uri(uriBuilder -> {
                        UriBuilder builder = uriBuilder
                                .path("/internal/models/resolve")
                                .queryParam("userId", userId);
                        // A null or blank modelId is left out of the query entirely, so the
                        // request then carries only userId.
                        if (modelId != null && !modelId.isBlank()) {
                            builder.queryParam("modelId", modelId);
                        }
                        return builder.build();
                    })
                    .retrieve()
                    .body(new ParameterizedTypeReference<>() {});
            // A body without a model id counts as no model configured and becomes a 404 here,
            // inside the try block.
            if (response == null || response.data() == null || response.data().id() == null) {
                throw new BusinessException(404, "管理员尚未配置可用的大模型");
            }
            ModelBody data = response.data();
            return new ModelRoute(
                    data.id(),
                    data.displayName(),
                    data.provider(),
                    data.apiProtocol(),
                    data.baseUrl(),
                    data.modelName(),
                    data.apiKey(),
                    data.configRevision(),
                    data.contextWindow(),
                    data.maxOutputTokens());
        } catch (RestClientResponseException ex) {
            if (ex.getStatusCode().value() == 404) {
                throw new BusinessException(404, responseMessage(ex, "大模型不存在或当前不可用"));
            }
            log.warn("读取可用模型失败: HTTP {}", ex.getStatusCode().value());
            throw new BusinessException(503, "无法读取可用大模型");
        } catch (BusinessException ex) {
            throw ex;
        } catch (RuntimeException ex) {
            log.warn("读取可用模型失败: {}", ex.getMessage());
            throw new BusinessException(503, "无法读取可用大模型");
        }
    }

    /**
     * Pulls the first "message" string value out of an error body without a JSON parser: for
     * {"code":404,"message":"gone"} it finds the key, then the next quote and the one after it,
     * and returns gone. A body without the key, without a following quote, or with an empty value
     * such as "message":"" returns the fallback.
     */
    private static String responseMessage(RestClientResponseException exception, String fallback) {
        String body = exception.getResponseBodyAsString(StandardCharsets.UTF_8);
        if (body == null || !body.contains("\"message\"")) {
            return fallback;
        }
        int key = body.indexOf("\"message\"");
        int open = body.indexOf('"', key + "\"message\"".length());
        if (open < 0) {
            return fallback;
        }
        int close = body.indexOf('"', open + 1);
        return close > open + 1 ? body.substring(open + 1, close) : fallback;
    }

    private record KeyBody(String apiKey) {}

    private record ModelBody(
            String id,
            String displayName,
            String provider,
            String apiProtocol,
            String baseUrl,
            String modelName,
            String apiKey,
            int configRevision,
            int contextWindow,
            int maxOutputTokens) {}
}
