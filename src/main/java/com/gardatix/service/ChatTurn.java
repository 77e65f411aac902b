/*
 * Holds the state of one in-flight user message: its fixed session, user, workspace and model
 * identity, the buffered assistant text, the usage and step recorders, and mutable flags.
 * ChatTurnStopper and ChatTurnWriter read and change the buffer and flags while synchronized on
 * the turn object.
 */
package com.gardatix.service;

import java.util.Map;

/** One in-flight user message whose output should settle as an assistant message. */
final class ChatTurn {
    final long chatSessionId;
    final String userId;
    final String workspace;
    final String modelId;
    final Map<String, ArtifactService.FileStamp> artifactBaseline;
    /**
     * Not thread-safe by itself; accessed under the turn's monitor and cleared by
     * ChatTurnWriter.take.
     */
    final StringBuilder pending = new StringBuilder();
    final TurnUsageRecorder usage;
    final ChatStepRecorder steps;
    /**
     * When true, ChatTurnWriter does not publish the buffered text again as a delta; take resets
     * it to false.
     */
    boolean streamedToUi;
    boolean sawRunning;
    boolean promptReturned;
    /** idle 已到、settled 尚未到。 */
    boolean pendingIdle;
    /** 本轮已请求停止。 */
    boolean stopRequested;
    /** 本轮停止命令已投递；投递失败后允许再次发送。 */
    boolean stopSent;

    ChatTurn(long chatSessionId,
             String userId,
             String workspace,
             String modelId,
             Map<String, ArtifactService.FileStamp> artifactBaseline,
             TurnUsageRecorder usage,
             ChatStepRecorder steps) {
        this.chatSessionId = chatSessionId;
        this.userId = userId;
        this.workspace = workspace;
        this.modelId = modelId;
        this.artifactBaseline = artifactBaseline;
        this.usage = usage;
        this.steps = steps;
    }
}
