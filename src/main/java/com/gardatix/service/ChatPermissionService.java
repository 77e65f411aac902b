/*
 * Manages a chat session's permission preset, one of three fixed values. For a session with no
 * stored messages, a choice is only held in the concurrent desiredPermissions map and echoed to
 * the owner at once; applyDesired later sends it over the dsh runtime. For a session with
 * messages, setPermission and getPermission open the dsh session and send a permission-set or
 * permission-get message. The answer arrives later through onPermission or onPermissionError,
 * which map the dsh session id back to the chat session and publish an event to its owner.
 */
package com.gardatix.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.gardatix.account.ModelRoute;
import com.gardatix.entity.ChatSession;
import com.gardatix.harness.DshRuntime;
import com.gardatix.harness.WorkspaceLayout;
import com.gardatix.mapper.ChatMessageMapper;
import com.gardatix.platform.common.BusinessException;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ChatPermissionService {
    private static final Logger log = LoggerFactory.getLogger(ChatPermissionService.class);
    /**
     * The default is never stored in desiredPermissions; a missing entry stands for this preset.
     */
    private static final String DEFAULT_PERMISSION = "workspace-write";
    private static final Set<String> PERMISSION_PRESETS =
            Set.of("read-only", "workspace-write", "danger-full-access");

    private final ChatSessionAccess sessionAccess;
    private final ChatMessageMapper messageMapper;
    private final DshRuntime dshRuntime;
    private final WorkspaceLayout workspaceLayout;
    private final ObjectMapper objectMapper;
    private final ChatEventPublisher eventPublisher;
    private final ChatDshSessionGateway dshGateway;
    // Presets chosen for sessions that have no messages yet; applied once the session is opened.
    private final Map<Long, String> desiredPermissions = new ConcurrentHashMap<>();

    public ChatPermissionService(
            ChatSessionAccess sessionAccess, ChatMessageMapper messageMapper,
            DshRuntime dshRuntime, WorkspaceLayout workspaceLayout,
            ObjectMapper objectMapper, ChatEventPublisher eventPublisher, ChatDshSessionGateway dshGateway) {
        this.sessionAccess    = sessionAccess;
        this.messageMapper    = messageMapper;
        this.dshRuntime      = dshRuntime;
        this.workspaceLayout  = workspaceLayout;
        this.objectMapper     = objectMapper;
        this.eventPublisher   = eventPublisher;
        this.dshGateway      = dshGateway;
    }

    public void setPermission(String userId, long sessionId, String preset) {
        // The preset is checked before the ownership lookup, so an unknown value fails with 400
        // whatever the session.
        if (!PERMISSION_PRESETS.contains(preset)) {
            throw new BusinessException(400, "未知的权限预设");
        }
        ChatSession session = sessionAccess.requireOwned(userId, sessionId);
        // With no messages nothing goes to dsh; the choice is published at once as if confirmed,
        // and choosing the default just drops any pending entry.
        if (messageMapper.countBySessionId(sessionId) == 0) {
            if (DEFAULT_PERMISSION.equals(preset)) {
                desiredPermissions.remove(sessionId);
            } else {
                desiredPermissions.put(sessionId, preset);
            }
            eventPublisher.publish(userId, eventPublisher.permission(sessionId, preset));
            return;
        }
        // Dropping the pending entry keeps a later applyDesired from sending an older preset over
        // this one.
        desiredPermissions.remove(sessionId);
        // Nothing is returned here; the confirmation arrives through onPermission.
        deliver(workspaceOf(session), session, "permission-set", preset);
    }

    public void getPermission(String userId, long sessionId) {
        ChatSession session = sessionAccess.requireOwned(userId, sessionId);
        // An empty session reports its pending preset, or the default when none is pending.
        if (messageMapper.countBySessionId(sessionId) == 0) {
            eventPublisher.publish(userId, eventPublisher.permission(sessionId,
                    desiredPermissions.getOrDefault(sessionId, DEFAULT_PERMISSION)));
            return;
        }
        deliver(workspaceOf(session), session, "permission-get", null);
    }

    public void onPermission(JsonNode message) {
        String dshSessionId = message.path("sessionId").asText("");
        String preset             = message.path("preset").asText("");
        // Replies without a session id, or for an unknown dsh session, are dropped without any
        // event.
        if (dshSessionId.isEmpty()) { return; }
        ChatSession session = sessionAccess.findByDshSessionId(dshSessionId);
        if (session == null)           { return; }
        // A missing preset reads as the empty string, fails this check, and is reported as a read
        // failure.
        if (!PERMISSION_PRESETS.contains(preset)) {
            eventPublisher.publish(session.getUserId(),
                    eventPublisher.permissionError(session.getId(), "无法读取当前权限"));
            return;
        }
        // The pending entry goes only when the reply confirms that same preset; for example,
        // pending read-only and a reply of workspace-write leaves read-only pending.
        if (preset.equals(desiredPermissions.get(session.getId()))) {
            desiredPermissions.remove(session.getId());
        }
        eventPublisher.publish(session.getUserId(), eventPublisher.permission(session.getId(), preset));
    }

    public void onPermissionError(JsonNode message) {
        String dshSessionId = message.path("sessionId").asText("");
        if (dshSessionId.isEmpty())   { return; }
        ChatSession session = sessionAccess.findByDshSessionId(dshSessionId);
        if (session == null)           { return; }
        String text = message.path("message").asText("");
        eventPublisher.publish(session.getUserId(),
                eventPublisher.permissionError(session.getId(), text.isBlank() ? "无法切换权限" : text));
    }

    /**
     * Sends the pending preset, if any, on the dsh session. A failure is only logged and the
     * method returns normally. The entry stays until onPermission confirms the same preset, or a
     * later setPermission replaces it.
     */
    public void applyDesired(String workspace, String modelId, ChatSession session) {
        String preset = desiredPermissions.get(session.getId());
        if (preset == null)            { return; }
        ObjectNode message = objectMapper.createObjectNode();
        message.put("type", "permission-set");
        message.put("sessionId", session.getDshSessionId());
        message.put("preset", preset);
        try {
            // Unlike deliver, this neither resolves the model nor opens the dsh session; it uses
            // the caller's workspace and modelId as given.
            dshRuntime.replyQuestion(workspace, modelId, message);
        } catch (RuntimeException ex) {
            log.warn("未能在发送前应用权限预设: {}", ex.getMessage());
        }
    }

    public void clear(long sessionId) {
        desiredPermissions.remove(sessionId);
    }

    private String workspaceOf(ChatSession session) {
        // The session's stored workspace is resolved through the layout and passed on as a path
        // string.
        return workspaceLayout.forSession(session.getWorkspace()).toString();
    }

    private void deliver(String workspace, ChatSession session, String type, String preset) {
        try {
            // The model is resolved, made ready and the dsh session opened before the message is
            // sent on that model's id.
            ModelRoute model = dshGateway.resolveModel(session.getUserId(), session);
            dshGateway.ensureReady(workspace, model);
            dshGateway.open(workspace, model.id(), session.getDshSessionId());
            ObjectNode message = objectMapper.createObjectNode();
            message.put("type", type);
            message.put("sessionId", session.getDshSessionId());
            if (preset != null) {
                message.put("preset", preset);
            }
            dshRuntime.replyQuestion(workspace, model.id(), message);
        } catch (BusinessException ex) {
            throw ex;
        } catch (RuntimeException ex) {
            throw new BusinessException(503,
                    "permission-get".equals(type) ? "无法读取当前权限" : "权限没有送达");
        }
    }
}
