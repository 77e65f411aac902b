/*
 * Holds questions DSH is waiting on, keyed by requestId in a concurrent map. It offers
 * first-writer-wins insertion, identity-checked removal, and bulk removal by chat session or by
 * DSH session. Each bulk removal returns an immutable copy of what was taken out, so the caller
 * can publish events or cancel at DSH.
 */
package com.gardatix.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class PendingQuestionRegistry {

    private final Map<String, PendingQuestion> questions = new ConcurrentHashMap<>();

    public PendingQuestion find(String requestId) {
        // ConcurrentHashMap rejects null keys, so a null requestId is answered with null instead
        // of an exception.
        return requestId == null ? null : questions.get(requestId);
    }

    public PendingQuestion putIfAbsent(PendingQuestion pending) {
        PendingQuestion existing = questions.putIfAbsent(pending.requestId(), pending);
        // Returns the argument on first insert and the stored entry on a duplicate, so callers can
        // test identity to tell the two cases apart.
        return existing == null ? pending : existing;
    }

    /**
     * Example: chat session 7 holds q1 and q2; with nextRequestId q2 only q1 is removed, so a
     * re-sent q2 keeps its record.
     */
    public List<PendingQuestion> removeOtherForSession(long chatSessionId, String nextRequestId) {
        List<PendingQuestion> removed = new ArrayList<>();
        questions.entrySet().removeIf(entry -> {
            PendingQuestion pending = entry.getValue();
            if (pending.chatSessionId() != chatSessionId
                    || nextRequestId.equals(pending.requestId())) {
                return false;
            }
            removed.add(pending);
            return true;
        });
        return List.copyOf(removed);
    }

    public Optional<PendingQuestion> remove(PendingQuestion pending) {
        PendingQuestion current = questions.get(pending.requestId());
        // Only the exact instance passed in is removed; a different record under the same
        // requestId is left untouched.
        if (current != pending) {
            return Optional.empty();
        }
        return questions.remove(pending.requestId(), current)
                ? Optional.of(pending)
                : Optional.empty();
    }

    public List<PendingQuestion> removeByDshSession(String dshSessionId) {
        List<PendingQuestion> removed = new ArrayList<>();
        questions.entrySet().removeIf(entry -> {
            PendingQuestion pending = entry.getValue();
            if (!dshSessionId.equals(pending.dshSessionId())) {
                return false;
            }
            removed.add(pending);
            return true;
        });
        return List.copyOf(removed);
    }

    /** 当前用户所有等待中的问题快照。 */
    public List<PendingQuestion> forUser(String userId) {
        // Returns an unmodifiable list in the map's iteration order, which is not insertion order.
        return questions.values().stream()
                .filter(pending -> userId.equals(pending.userId()))
                .toList();
    }
}
