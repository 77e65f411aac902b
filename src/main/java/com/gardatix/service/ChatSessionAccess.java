/*
 * Looks up chat sessions through the mapper. One method returns a session only when it belongs to
 * the given user; the other finds a session by its external id and applies no owner check.
 */
package com.gardatix.service;

import com.gardatix.entity.ChatSession;
import com.gardatix.mapper.ChatSessionMapper;
import com.gardatix.platform.common.BusinessException;

import org.springframework.stereotype.Component;

@Component
public class ChatSessionAccess {
    private final ChatSessionMapper sessionMapper;

    public ChatSessionAccess(ChatSessionMapper sessionMapper) {
        this.sessionMapper = sessionMapper;
    }

    /** A missing session and another user's session give the same 404. */
    public ChatSession requireOwned(String userId, long sessionId) {
        ChatSession session = sessionMapper.findById(sessionId);
        if (session == null || !session.getUserId().equals(userId)) {
            throw new BusinessException(404, "任务不存在");
        }
        return session;
    }

    /**
     * This returns whatever the mapper gives and does no ownership check, so a caller that needs
     * one must compare the user itself.
     */
    public ChatSession findByDshSessionId(String dshSessionId) {
        return sessionMapper.findByDshSessionId(dshSessionId);
    }
}
