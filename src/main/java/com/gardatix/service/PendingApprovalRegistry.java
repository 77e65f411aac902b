package com.gardatix.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

/** Pending approvals for the whole service, independent of a request or WebSocket stream. */
@Component
public class PendingApprovalRegistry {

    private final Object lock = new Object();
    /**
     * Only accessed under lock. Insertion order keeps forUser and removeByDshSession results in
     * registration order.
     */
    private final Map<String, PendingApproval> approvals = new LinkedHashMap<>();

    public PendingApproval find(String requestId) {
        synchronized (lock) {
            return requestId == null ? null : approvals.get(requestId);
        }
    }

    /** Returns the canonical pending entry; an already registered one wins. */
    public PendingApproval putIfAbsent(PendingApproval pending) {
        synchronized (lock) {
            // An existing entry is never replaced. Callers can compare the returned object with
            // their own to see whether theirs was stored.
            PendingApproval existing = approvals.putIfAbsent(pending.requestId(), pending);
            return existing == null ? pending : existing;
        }
    }

    /** Removes and returns the canonical entry, or empty when already consumed. */
    public Optional<PendingApproval> remove(String requestId) {
        synchronized (lock) {
            return Optional.ofNullable(approvals.remove(requestId));
        }
    }

    /**
     * Removes the exact registered object only, so a replacement registered
     * under the same id stays.
     */
    public Optional<PendingApproval> remove(PendingApproval expected) {
        synchronized (lock) {
            PendingApproval current = approvals.get(expected.requestId());
            // Identity, not equals: an equal record registered later under the same id must not be
            // removed.
            if (current != expected) return Optional.empty();
            approvals.remove(expected.requestId());
            return Optional.of(expected);
        }
    }

    /**
     * dshSessionId must not be null. Returns an unmodifiable list of what was removed.
     */
    public List<PendingApproval> removeByDshSession(String dshSessionId) {
        synchronized (lock) {
            List<PendingApproval> removed = new ArrayList<>();
            approvals.entrySet().removeIf(entry -> {
                PendingApproval pending = entry.getValue();
                if (!dshSessionId.equals(pending.dshSessionId())) return false;
                removed.add(pending);
                return true;
            });
            return List.copyOf(removed);
        }
    }

    /** A consistent per-user snapshot. */
    public List<PendingApproval> forUser(String userId) {
        synchronized (lock) {
            // userId must not be null. The list is built under the lock, so it is a snapshot.
            return approvals.values().stream()
                    .filter(pending -> userId.equals(pending.userId()))
                    .toList();
        }
    }
}
