/*
 * Serves one user's chat socket, accepting the connection only when the token in its query yields
 * a uid, and then registering the socket with ChatEventPublisher in its thread-safe wrapper. The
 * uid and that wrapper are kept in the session attributes, which the later callbacks read back.
 * Each incoming text frame is parsed as JSON and routed by its type to the chat, question,
 * approval or permission services. Any failure is answered on the same socket as an error event
 * instead of closing the connection.
 */
package com.gardatix.config;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.gardatix.dto.ChatAttachmentVO;
import com.gardatix.platform.common.BusinessException;
import com.gardatix.security.UserTokenVerifier;
import com.gardatix.service.ChatEventPublisher;
import com.gardatix.service.ChatPermissionService;
import com.gardatix.service.ChatPromptComposer;
import com.gardatix.service.ChatService;
import com.gardatix.service.PendingApprovalRegistry;
import com.gardatix.service.PendingApprovalService;
import com.gardatix.service.PendingQuestionRegistry;
import com.gardatix.service.PendingQuestionService;

import io.jsonwebtoken.Claims;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * /ws/chat?token=...: the user's chat channel. Client messages name the chat in sessionId; a
 * refused one is answered with an error event.
 */
@Component
public class ChatWebSocketHandler extends TextWebSocketHandler {
    private static final Logger log = LoggerFactory.getLogger(ChatWebSocketHandler.class);
    /**
     * Session attribute keys; the close and message callbacks depend on both being set by the
     * connect callback.
     */
    private static final String USER = "userId";
    private static final String SAFE = "safeSession";

    private final UserTokenVerifier tokenVerifier;
    private final ObjectMapper objectMapper;
    private final ChatService chatService;
    private final ChatEventPublisher eventPublisher;
    private final ChatPromptComposer promptComposer;
    private final ChatPermissionService permissionService;
    private final PendingQuestionService questionService;
    private final PendingApprovalService approvalService;
    private final PendingQuestionRegistry questionRegistry;
    private final PendingApprovalRegistry approvalRegistry;

    public ChatWebSocketHandler(UserTokenVerifier tokenVerifier, ObjectMapper objectMapper, ChatService chatService,
                                ChatEventPublisher eventPublisher, ChatPromptComposer promptComposer,
                                ChatPermissionService permissionService, PendingQuestionService questionService,
                                PendingApprovalService approvalService, PendingQuestionRegistry questionRegistry,
                                PendingApprovalRegistry approvalRegistry) {
        this.tokenVerifier = tokenVerifier;
        this.objectMapper = objectMapper;
        this.chatService = chatService;
        this.eventPublisher = eventPublisher;
        this.promptComposer = promptComposer;
        this.permissionService = permissionService;
        this.questionService = questionService;
        this.approvalService = approvalService;
        this.questionRegistry = questionRegistry;
        this.approvalRegistry = approvalRegistry;
    }

    @Override
    public void afterConnectionEstablished(WebSocketSession session) throws IOException {
        String userId = userOf(session);
        if (userId == null) {
            // With no usable token the socket is closed before anything is registered, so no
            // events reach it.
            session.close(CloseStatus.POLICY_VIOLATION);
            return;
        }
        session.getAttributes().put(USER, userId);
        // Later sends must go through the returned wrapper, not the raw session, because the
        // publisher only knows the wrapper.
        WebSocketSession safe = eventPublisher.register(userId, session);
        session.getAttributes().put(SAFE, safe);
        // Sends every pending question and approval the registries hold for this user to this new
        // socket only, so a client that joins mid-turn still sees them.
        questionRegistry.forUser(userId).forEach(pending -> eventPublisher.send(safe, eventPublisher.question(pending)));
        approvalRegistry.forUser(userId).forEach(pending -> eventPublisher.send(safe, eventPublisher.approval(pending)));
    }

    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
        Object userId = session.getAttributes().get(USER);
        Object safe = session.getAttributes().get(SAFE);
        // The wrapper is unregistered, matching what register stored; a socket refused at connect
        // has neither attribute and is skipped.
        if (userId != null && safe instanceof WebSocketSession registered) {
            eventPublisher.unregister((String) userId, registered);
        }
    }

    @Override
    protected void handleTextMessage(WebSocketSession session, TextMessage text) {
        String userId = (String) session.getAttributes().get(USER);
        WebSocketSession safe = (WebSocketSession) session.getAttributes().get(SAFE);
        // Frames from a connection that was refused at connect carry no attributes and are dropped
        // silently.
        if (userId == null || safe == null) {
            return;
        }
        // Stays 0 when the JSON cannot be read, so such error events carry sessionId 0.
        long sessionId = 0;
        try {
            JsonNode message = objectMapper.readTree(text.getPayload());
            // A missing, non-numeric or non-positive sessionId falls back to 0 or below and is
            // refused.
            sessionId = message.path("sessionId").asLong(0);
            if (sessionId <= 0) {
                throw new BusinessException(400, "缺少会话标识");
            }
            handle(userId, sessionId, message);
        } catch (BusinessException ex) {
            // A refusal from the services is reported with its own message, and the socket stays
            // open.
            eventPublisher.send(safe, eventPublisher.event("error", sessionId, ex.getMessage()));
        } catch (IOException | IllegalArgumentException ex) {
            eventPublisher.send(safe, eventPublisher.event("error", sessionId, "消息格式无效"));
        } catch (RuntimeException ex) {
            log.warn("处理对话消息失败: {}", ex.getMessage());
            eventPublisher.send(safe, eventPublisher.event("error", sessionId, "处理失败"));
        }
    }

    /**
     * An absent type reads as "" and falls to the default refusal, as does any unknown type.
     */
    private void handle(String userId, long sessionId, JsonNode message) {
        String type = message.path("type").asText("");
        switch (type) {
            case "prompt" -> chatService.prompt(userId, sessionId, promptComposer.textOf(message.path("content")),
                    attachments(message.path("attachments")));
            case "stop" -> chatService.stop(userId, sessionId);
            // answers uses get, so it is Java null when the field is absent, while requestId then
            // reads as "".
            case "question-answer" -> questionService.answerQuestion(userId, sessionId,
                    message.path("requestId").asText(""), message.get("answers"));
            case "question-cancel" -> questionService.cancelQuestion(userId, sessionId,
                    message.path("requestId").asText(""));
            // outcome is null when absent or JSON null, because asText with a default returns that
            // default for such nodes.
            case "approval-answer" -> approvalService.answerApproval(userId, sessionId,
                    message.path("requestId").asText(""), message.path("outcome").asText(null));
            case "permission-set" -> permissionService.setPermission(userId, sessionId,
                    message.path("preset").asText(""));
            case "permission-get" -> permissionService.getPermission(userId, sessionId);
            default -> throw new BusinessException(400, "未知的消息类型");
        }
    }

    /**
     * A missing or non-array attachments field gives an empty list rather than an error.
     */
    private List<ChatAttachmentVO> attachments(JsonNode node) {
        if (node == null || !node.isArray()) {
            return List.of();
        }
        return objectMapper.convertValue(node, new TypeReference<List<ChatAttachmentVO>>() {});
    }

    /** The uid of the token in the query, or null when it is missing or not accepted. */
    private String userOf(WebSocketSession session) {
        if (session.getUri() == null) {
            return null;
        }
        // build(true) keeps the query values still encoded; they are decoded once below, where
        // URLDecoder also turns '+' into a space.
        Map<String, List<String>> query = UriComponentsBuilder.fromUri(session.getUri()).build(true).getQueryParams();
        // Only the first token parameter counts; later ones are ignored.
        List<String> tokens = query.get("token");
        if (tokens == null || tokens.isEmpty() || tokens.get(0) == null || tokens.get(0).isBlank()) {
            return null;
        }
        try {
            Claims claims = tokenVerifier.parse(URLDecoder.decode(tokens.get(0), StandardCharsets.UTF_8));
            String uid = claims.get("uid", String.class);
            return uid == null || uid.isBlank() ? null : uid;
        } catch (RuntimeException ex) {
            return null;
        }
    }
}
