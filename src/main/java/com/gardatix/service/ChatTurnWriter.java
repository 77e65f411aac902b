/*
 * Settles a turn's assistant text: the text is taken and the buffer cleared atomically under the
 * turn lock, then a non-blank body is inserted as an assistant message, the session is touched,
 * and delta and commit events follow. saveAssistant prefers settled text and always publishes
 * commit, even for a blank body; flush writes buffered text with no settled text and publishes
 * nothing when it is blank.
 */
package com.gardatix.service;

import com.gardatix.entity.ChatMessage;
import com.gardatix.mapper.ChatMessageMapper;
import com.gardatix.mapper.ChatSessionMapper;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Persists a live turn's aggregated assistant message and publishes a commit
 * event to the user.
 */
@Component
public class ChatTurnWriter {

    private static final DateTimeFormatter FORMATTER =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final ChatMessageMapper messageMapper;
    private final ChatSessionMapper sessionMapper;
    private final ChatEventPublisher eventPublisher;

    public ChatTurnWriter(ChatMessageMapper messageMapper,
                          ChatSessionMapper sessionMapper,
                          ChatEventPublisher eventPublisher) {
        this.messageMapper = messageMapper;
        this.sessionMapper = sessionMapper;
        this.eventPublisher = eventPublisher;
    }

    public void saveAssistant(ChatTurn turn, String settled) {
        PendingText text = take(turn, settled);
        if (text.body().isBlank()) {
            eventPublisher.publish(turn.userId, eventPublisher.event("commit", turn.chatSessionId, null));
            return;
        }
        persist(turn, text);
    }

    public void flush(ChatTurn turn) {
        PendingText text = take(turn, null);
        if (!text.body().isBlank()) persist(turn, text);
    }

    /**
     * Blank or null settled text falls back to the buffer: settled "" with pending "hi" gives
     * "hi". The buffer is cleared even when settled text replaces it, so that buffered text is
     * dropped.
     */
    private PendingText take(ChatTurn turn, String settled) {
        synchronized (turn) {
            String body = settled == null || settled.isBlank()
                    ? turn.pending.toString() : settled;
            boolean streamed = turn.streamedToUi;
            turn.pending.setLength(0);
            turn.streamedToUi = false;
            return new PendingText(body, streamed);
        }
    }

    private void persist(ChatTurn turn, PendingText text) {
        ChatMessage message = new ChatMessage();
        message.setSessionId(turn.chatSessionId);
        message.setRole("assistant");
        message.setContent(text.body());
        // Stored as a formatted string with second precision; the same string is passed to touch.
        message.setCreatedAt(LocalDateTime.now().format(FORMATTER));
        messageMapper.insert(message);
        turn.usage.noteAssistantMessage(message.getId());
        sessionMapper.touch(turn.chatSessionId, message.getCreatedAt());
        // Text already streamed to the UI is not sent again as a delta.
        if (!text.streamed()) {
            eventPublisher.publish(turn.userId, Map.of(
                    "type", "delta",
                    "sessionId", turn.chatSessionId,
                    "text", text.body()));
        }
        eventPublisher.publish(turn.userId, eventPublisher.event("commit", turn.chatSessionId, null));
    }

    private record PendingText(String body, boolean streamed) {}
}
