/*
 * Keeps, for each user, the set of open chat sockets in their thread-safe wrappers and pushes JSON
 * events to them. The socket handler registers a wrapper on connect and unregisters the same
 * wrapper on close. Services call publish to reach all of a user's sockets, or send to answer one.
 * The remaining methods only build event maps, each starting from event, so every event carries a
 * type and a sessionId.
 */
package com.gardatix.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.ConcurrentWebSocketSessionDecorator;

/**
 * Sends chat events as JSON to every open /ws/chat socket of a user, and builds the event maps.
 */
@Component
public class ChatEventPublisher {
    private static final Logger log = LoggerFactory.getLogger(ChatEventPublisher.class);

    private final ObjectMapper objectMapper;
    /**
     * A concurrent map of concurrent sets, since sockets open and close on container threads while
     * events are published from other threads.
     */
    private final Map<String, Set<WebSocketSession>> sockets = new ConcurrentHashMap<>();

    public ChatEventPublisher(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /** Wraps the socket so that events from several threads are sent one at a time. */
    public WebSocketSession register(String userId, WebSocketSession socket) {
        // Each send may take up to 10,000 ms, and up to 4 * 1024 * 1024 = 4,194,304 bytes may wait
        // in the buffer; past either limit the decorator throws and closes that socket.
        WebSocketSession safe = new ConcurrentWebSocketSessionDecorator(socket, 10_000, 4 * 1024 * 1024);
        sockets.computeIfAbsent(userId, key -> ConcurrentHashMap.newKeySet()).add(safe);
        return safe;
    }

    /**
     * Must be given the wrapper that register returned, because that is what the set holds; the
     * raw session would not match.
     */
    public void unregister(String userId, WebSocketSession socket) {
        Set<WebSocketSession> open = sockets.get(userId);
        if (open != null) {
            open.remove(socket);
        }
    }

    public void publish(String userId, Map<String, ?> event) {
        Set<WebSocketSession> open = sockets.get(userId);
        // With no open socket nothing is serialized, and the event is lost rather than queued.
        if (open == null || open.isEmpty()) {
            return;
        }
        TextMessage message;
        try {
            // Serialized once, and the same message is sent to each socket.
            message = new TextMessage(objectMapper.writeValueAsString(event));
        } catch (JsonProcessingException ex) {
            log.warn("序列化事件失败: {}", ex.getMessage());
            return;
        }
        for (WebSocketSession socket : open) {
            send(socket, message);
        }
    }

    /**
     * Delivers to one socket only, such as an error reply or the replay on connect.
     */
    public void send(WebSocketSession socket, Map<String, ?> event) {
        try {
            send(socket, new TextMessage(objectMapper.writeValueAsString(event)));
        } catch (JsonProcessingException ex) {
            log.warn("序列化事件失败: {}", ex.getMessage());
        }
    }

    private void send(WebSocketSession socket, TextMessage message) {
        if (!socket.isOpen()) {
            return;
        }
        try {
            socket.sendMessage(message);
        } catch (IOException | RuntimeException ex) {
            log.debug("推送事件失败: {}", ex.getMessage());
        }
    }

    /** An event of the given type for a chat session; message is left out when null. */
    public Map<String, Object> event(String type, long sessionId, String message) {
        // Insertion order keeps type first in the JSON: event("error", 7, "x") gives
        // {"type":"error","sessionId":7,"message":"x"}.
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("type", type);
        event.put("sessionId", sessionId);
        if (message != null) {
            event.put("message", message);
        }
        return event;
    }

    public Map<String, Object> question(PendingQuestion pending) {
        Map<String, Object> event = event("question", pending.chatSessionId(), null);
        event.put("requestId", pending.requestId());
        event.put("questions", pending.questions());
        return event;
    }

    public Map<String, Object> questionClear(PendingQuestion pending) {
        Map<String, Object> event = event("question-clear", pending.chatSessionId(), null);
        event.put("requestId", pending.requestId());
        return event;
    }

    public Map<String, Object> approval(PendingApproval pending) {
        Map<String, Object> event = event("approval", pending.chatSessionId(), null);
        event.put("requestId", pending.requestId());
        event.put("toolName", pending.toolName());
        event.put("headline", pending.headline());
        event.put("detail", pending.detail());
        return event;
    }

    public Map<String, Object> approvalClear(PendingApproval pending) {
        Map<String, Object> event = event("approval-clear", pending.chatSessionId(), null);
        event.put("requestId", pending.requestId());
        return event;
    }

    public Map<String, Object> permission(long sessionId, String preset) {
        Map<String, Object> event = event("permission", sessionId, null);
        event.put("preset", preset);
        return event;
    }

    /**
     * The same as event with the type "permission-error"; the message is left out if null.
     */
    public Map<String, Object> permissionError(long sessionId, String message) {
        return event("permission-error", sessionId, message);
    }
}
