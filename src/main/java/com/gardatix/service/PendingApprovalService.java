/*
 * Handles tool-launch approvals coming from DSH. onApproval checks the request, records it in the
 * shared registry and pushes the pending snapshot to its owner. onApprovalClear and clear(String)
 * drop records and push clear events. answerApproval checks the outcome and ownership, then
 * forwards an approval-answer message through DshRuntime, and removes the record only after
 * delivery succeeds; a failed delivery leaves the record in place so the same HTTP call can be
 * repeated.
 */
package com.gardatix.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.gardatix.harness.DshRuntime;
import com.gardatix.platform.common.BusinessException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/*
 * ============================================================
 * DSH 运行动态 · 用户审批
 * ------------------------------------------------------------
 * 工具启动前把执行意图呈现给用户审批（允许一次/拒绝）。
 *
 * chat 层只做热仓记账与快照；同一 requestId 仅登记一次。
 * ============================================================
 */
@Component
public class PendingApprovalService {

    private static final Logger log = LoggerFactory.getLogger(PendingApprovalService.class);

    private final ObjectMapper objectMapper;
    private final DshRuntime dshRuntime;
    /**
     * Shared store of waiting approvals, looked up by requestId; each removal below is followed by
     * an approvalClear event to the record's owner.
     */
    private final PendingApprovalRegistry approvalRegistry;
    private final ChatEventPublisher eventPublisher;

    public PendingApprovalService(ObjectMapper objectMapper,
                                  DshRuntime dshRuntime,
                                  PendingApprovalRegistry approvalRegistry,
                                  ChatEventPublisher eventPublisher) {
        this.objectMapper = objectMapper;
        this.dshRuntime = dshRuntime;
        this.approvalRegistry = approvalRegistry;
        this.eventPublisher = eventPublisher;
    }

    /** 收到 DSH 的 approval 请求：登记热仓，并把等待中的审批快照推送本人。 */
    public void onApproval(JsonNode message, long chatSessionId, String userId,
                           String workspace, String modelId) {
        String dshSessionId = message.path("sessionId").asText("");
        String requestId = message.path("requestId").asText("");
        String toolName = message.path("toolName").asText("");
        String headline = message.path("headline").asText("");
        // All four fields are required: if any is missing or empty the message is dropped with no
        // record and no event. detail is optional and defaults to an empty string.
        if (dshSessionId.isEmpty() || requestId.isEmpty()
                || toolName.isEmpty() || headline.isEmpty()) {
            return;
        }

        PendingApproval created = new PendingApproval(requestId, dshSessionId, chatSessionId,
                userId, workspace, modelId, toolName, headline,
                message.path("detail").asText(""));
        PendingApproval pending = approvalRegistry.putIfAbsent(created);
        // Logs only when the registry returns the instance just built; a repeated requestId gets
        // back the earlier record, which is still republished below so the user's view is
        // refreshed.
        if (pending == created) {
            log.info("等待用户审批 {}", requestId);
        }
        eventPublisher.publish(userId, eventPublisher.approval(pending));
    }

    /** DSH 关闭审批时移除热仓记录并发布清理事件。 */
    public void onApprovalClear(JsonNode message) {
        String requestId = message.path("requestId").asText("");
        if (requestId.isEmpty()) {
            return;
        }
        // Unknown or already removed requestIds produce no event, because publishing happens only
        // inside ifPresent.
        approvalRegistry.remove(requestId)
                .ifPresent(pending -> eventPublisher.publish(
                        pending.userId(), eventPublisher.approvalClear(pending)));
    }

    /** 向 DSH 投递用户审批答复；失败保持热仓，使 HTTP 调用可安全重试。 */
    public void answerApproval(String userId, long sessionId, String requestId, String outcome) {
        // The outcome is checked before the lookup, so a bad outcome yields 400 even when the
        // request no longer exists.
        if (!"allowed-once".equals(outcome) && !"rejected".equals(outcome)) {
            throw new BusinessException(400, "审批无效");
        }
        PendingApproval pending = requireApproval(userId, sessionId, requestId);
        ObjectNode message = objectMapper.createObjectNode();
        message.put("type", "approval-answer");
        message.put("requestId", requestId);
        message.put("outcome", outcome);
        try {
            dshRuntime.replyQuestion(pending.workspace(), pending.modelId(), message);
        } catch (RuntimeException ex) {
            // The record is not removed here; republishing its snapshot keeps it visible to the
            // user before the 503 is thrown.
            eventPublisher.publish(pending.userId(), eventPublisher.approval(pending));
            throw new BusinessException(503, "审批没有送达");
        }
        clear(pending);
    }

    /** 清掉指定 DSH session 上仍等待中的审批。 */
    public void clear(String dshSessionId) {
        for (PendingApproval pending : approvalRegistry.removeByDshSession(dshSessionId)) {
            eventPublisher.publish(pending.userId(), eventPublisher.approvalClear(pending));
        }
    }

    private PendingApproval requireApproval(String userId, long sessionId, String requestId) {
        PendingApproval pending = approvalRegistry.find(requestId);
        // A missing record and a record owned by another user or chat session both give the same
        // 404.
        if (pending == null || !userId.equals(pending.userId()) || pending.chatSessionId() != sessionId) {
            throw new BusinessException(404, "审批已结束");
        }
        return pending;
    }

    private void clear(PendingApproval pending) {
        // Publishes only if this call actually removed the record, so whichever removal path gets
        // there first is the only one that publishes.
        if (approvalRegistry.remove(pending).isPresent()) {
            eventPublisher.publish(pending.userId(), eventPublisher.approvalClear(pending));
        }
    }
}
