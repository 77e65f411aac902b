/*
 * Collects token-usage events for one chat session, turns them into one usage object per turn and
 * stores it on the assistant message that turn produced, then pushes a "usage" event to the user.
 * Callers feed events through observe and assistant message ids through noteAssistantMessage;
 * capture closes the turn and queues the result, and publish drains the queue. The ledger, the
 * latest assistant id and the pending list are shared state guarded by this object's monitor,
 * while database and publisher calls run outside it.
 */
package com.gardatix.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.gardatix.mapper.ChatMessageMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class TurnUsageRecorder {
    private static final Logger log = LoggerFactory.getLogger(TurnUsageRecorder.class);
    private final long chatSessionId;
    private final ChatEventPublisher eventPublisher;
    private Long lastAssistantMessageId;
    private final ChatMessageMapper messageMapper;
    private final ObjectMapper objectMapper;
    /**
     * Usages closed by capture and not yet drained by publish, in capture order; publish treats
     * the last entry as the most recent turn.
     */
    private final List<PendingUsage> pendingUsages = new ArrayList<>();
    private final TurnUsageLedger ledger = new TurnUsageLedger();
    private final String userId;

    /**
     * A messageId of 0 means no assistant message was known when the usage was captured, so it
     * cannot be stored until publish gives it an id.
     */
    private static final class PendingUsage {
        private long messageId;
        // The id this usage was last written under; publish skips an entry capture already wrote.
        private long writtenId;
        private final ObjectNode usage;

        private PendingUsage(long messageId, ObjectNode usage) {
            this.messageId = messageId;
            this.usage = usage;
        }
    }

    TurnUsageRecorder(long chatSessionId, String userId, ObjectMapper objectMapper, ChatMessageMapper messageMapper, ChatEventPublisher eventPublisher) {
        this.chatSessionId = chatSessionId;
        this.userId = userId;
        this.objectMapper = objectMapper;
        this.messageMapper = messageMapper;
        this.eventPublisher = eventPublisher;
    }

    synchronized void observe(String eventName, JsonNode data) {
        this.ledger.observe(eventName, data);
    }

    /**
     * A null id is ignored, so the previously noted message stays the target.
     */
    synchronized void noteAssistantMessage(Long messageId) {
        if (messageId != null) {
            this.lastAssistantMessageId = messageId;
        }
    }

    void capture() {
        PendingUsage pending;
        synchronized (this) {
            // finish returns null when the turn produced nothing to record, and then nothing is
            // queued.
            ObjectNode aggregated = this.ledger.finish(this.objectMapper);
            if (aggregated == null) {
                return;
            }
            long messageId = this.lastAssistantMessageId == null ? 0L : this.lastAssistantMessageId;
            // An assistant message already holding a queued usage keeps it; this turn's usage is
            // dropped instead of being stored twice.
            if (messageId != 0) {
                for (PendingUsage existing : this.pendingUsages) {
                    if (existing.messageId == messageId) {
                        return;
                    }
                }
            }
            pending = new PendingUsage(messageId, aggregated);
            this.pendingUsages.add(pending);
        }
        // Storing happens after leaving the lock so database work never blocks observe; an id of 0
        // waits in the queue for publish.
        if (pending.messageId != 0) {
            write(pending);
        }
    }

    /**
     * Flushes every queued usage not yet written under its message id. If a newer assistant message
     * was noted since capture, the latest usage is first moved onto it.
     */
    void publish() {
        Long obsoleteId;
        List<PendingUsage> readyUsages;
        synchronized (this) {
            obsoleteId = null;
            if (!this.pendingUsages.isEmpty() && this.lastAssistantMessageId != null) {
                PendingUsage lastUsage = this.pendingUsages.get(this.pendingUsages.size() - 1);
                // Move the latest usage onto a newer assistant message, unless another usage already owns it
                if (this.lastAssistantMessageId > lastUsage.messageId) {
                    boolean alreadyUsed = false;
                    for (PendingUsage existing : this.pendingUsages) {
                        if (existing != lastUsage && existing.messageId == this.lastAssistantMessageId) {
                            alreadyUsed = true;
                            break;
                        }
                    }
                    if (!alreadyUsed) {
                        if (lastUsage.messageId != 0) {
                            obsoleteId = lastUsage.messageId;
                        }
                        lastUsage.messageId = this.lastAssistantMessageId;
                    }
                }
            }
            // The queue is copied and emptied inside the lock so writes run outside it; entries
            // whose write fails are not queued again.
            readyUsages = List.copyOf(this.pendingUsages);
            this.pendingUsages.clear();
        }
        // The old row is cleared before the rewrite, so the usage never sits on two messages; a
        // failure here is only logged.
        if (obsoleteId != null) {
            try {
                this.messageMapper.updateTokenUsage(obsoleteId, null);
            } catch (RuntimeException ex) {
                log.warn("清除 token 用量失败: {}", ex.getMessage());
            }
        }
        for (PendingUsage usage : readyUsages) {
            // A moved entry has writtenId equal to its old id, so it is written again under the
            // new one.
            if (usage.messageId != 0 && usage.messageId != usage.writtenId) {
                write(usage);
            }
        }
    }

    private void write(PendingUsage pending) {
        String json;
        try {
            json = this.objectMapper.writeValueAsString(pending.usage);
        } catch (IOException ex) {
            log.warn("序列化 token 用量失败: {}", ex.getMessage());
            // On serialization failure writtenId stays unchanged and no event is sent.
            return;
        }
        try {
            this.messageMapper.updateTokenUsage(pending.messageId, json);
        } catch (RuntimeException ex) {
            log.warn("保存 token 用量失败: {}", ex.getMessage());
            return;
        }
        // Recorded only after the store succeeds, so publish later retries an entry whose earlier
        // write failed only if it is still queued.
        pending.writtenId = pending.messageId;
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("type", "usage");
        event.put("sessionId", this.chatSessionId);
        event.put("usage", this.objectMapper.convertValue(pending.usage, Map.class));
        this.eventPublisher.publish(this.userId, event);
    }
}
