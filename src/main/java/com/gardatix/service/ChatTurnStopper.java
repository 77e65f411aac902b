/*
 * Records a stop request on the turn and sends it to the runtime only once the turn has seen
 * running and no stop is in flight. The runtime call runs outside the turn lock; on failure
 * stopSent is cleared so a later stop can send again, and a stop-error event tells the user.
 */
package com.gardatix.service;

import com.gardatix.harness.DshRuntime;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Delivers a user's stop command to the DSH session of a chat turn. A stop
 * requested before DSH has reported "running" is only remembered in the turn.
 */
@Component
public class ChatTurnStopper {

    private static final Logger log = LoggerFactory.getLogger(ChatTurnStopper.class);

    private final DshRuntime dshRuntime;
    private final ChatEventPublisher eventPublisher;

    public ChatTurnStopper(DshRuntime dshRuntime, ChatEventPublisher eventPublisher) {
        this.dshRuntime = dshRuntime;
        this.eventPublisher = eventPublisher;
    }

    public void stop(ChatTurn turn, String dshSessionId) {
        // The check and set share one synchronized block, so two concurrent stops send only one
        // command.
        synchronized (turn) {
            turn.stopRequested = true;
            if (!turn.sawRunning || turn.stopSent) return;
            turn.stopSent = true;
        }
        deliver(turn, dshSessionId);
    }

    /**
     * Does not check stopSent itself; a caller using it directly decides whether a send is due.
     * The runtime call runs without holding the turn lock.
     */
    public void deliver(ChatTurn turn, String dshSessionId) {
        try {
            dshRuntime.stopAgent(turn.workspace, turn.modelId, dshSessionId);
        } catch (RuntimeException e) {
            synchronized (turn) {
                turn.stopSent = false;
            }
            log.warn("停止会话 {} 失败: {}", dshSessionId, e.getMessage());
            eventPublisher.publish(turn.userId, Map.of(
                    "type", "stop-error",
                    "sessionId", turn.chatSessionId,
                    "message", "停止没有送达"));
        }
    }
}
