package com.gardatix.service;

import com.fasterxml.jackson.databind.JsonNode;

/*
 * ==================== DSH 向用户提问热仓 ====================
 * 同一会话内仅保留最新问题；旧问题立即向 DSH 发取消关闭，
 * 用户始终只看到并回答最新一条。
 */
public record PendingQuestion(String requestId, String dshSessionId,
                              long chatSessionId, String userId,
                              String workspace, String modelId,
                              JsonNode questions) {
}
