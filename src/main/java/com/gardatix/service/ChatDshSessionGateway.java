package com.gardatix.service;

import com.gardatix.account.AccountClient;
import com.gardatix.account.ModelRoute;
import com.gardatix.entity.ChatSession;
import com.gardatix.harness.DshRuntime;
import com.gardatix.mapper.ChatSessionMapper;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.springframework.stereotype.Component;

/** Brings a chat session's dsh session up: its model, a ready process, and the session resumed. */
@Component
public class ChatDshSessionGateway {
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final AccountClient accountClient;
    private final DshRuntime dshRuntime;
    private final ChatSessionMapper sessionMapper;

    public ChatDshSessionGateway(AccountClient accountClient, DshRuntime dshRuntime, ChatSessionMapper sessionMapper) {
        this.accountClient = accountClient;
        this.dshRuntime = dshRuntime;
        this.sessionMapper = sessionMapper;
    }

    /** The session's model, or the user's default; a changed model id is saved on the session. */
    public ModelRoute resolveModel(String userId, ChatSession session) {
        ModelRoute model = accountClient.resolveModel(userId, session.getModelId());
        if (!model.id().equals(session.getModelId())) {
            sessionMapper.updateModel(session.getId(), model.id(), LocalDateTime.now().format(FORMATTER));
            session.setModelId(model.id());
        }
        return model;
    }

    public void ensureReady(String workspace, ModelRoute model) {
        dshRuntime.ensureReady(workspace, model);
    }

    /** Resumes the dsh session once per process. */
    public void open(String workspace, String modelId, String dshSessionId) {
        if (dshRuntime.isLive(workspace, modelId, dshSessionId)) {
            return;
        }
        dshRuntime.resume(workspace, modelId, dshSessionId);
        dshRuntime.markLive(workspace, modelId, dshSessionId);
    }
}
