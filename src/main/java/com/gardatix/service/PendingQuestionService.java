/*
 * Relays DSH questions to users and their replies back to DSH. onQuestion keeps one question per
 * chat session by removing the others and cancelling them at DSH, then records the new one and
 * pushes its snapshot. answerQuestion and cancelQuestion first confirm that the caller owns the
 * record, then send question-answer or question-cancel through deliverQuestion. deliverQuestion
 * removes the record and publishes a clear event only after DshRuntime accepts the message;
 * otherwise it republishes the question and throws 503 so the request can be retried.
 */
package com.gardatix.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.gardatix.harness.DshRuntime;
import com.gardatix.platform.common.BusinessException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class PendingQuestionService {

    private static final Logger log = LoggerFactory.getLogger(PendingQuestionService.class);

    private final ObjectMapper objectMapper;
    private final DshRuntime dshRuntime;
    private final PendingQuestionRegistry questionRegistry;
    private final ChatEventPublisher eventPublisher;

    public PendingQuestionService(ObjectMapper objectMapper,
                                  DshRuntime dshRuntime,
                                  PendingQuestionRegistry questionRegistry,
                                  ChatEventPublisher eventPublisher) {
        this.objectMapper = objectMapper;
        this.dshRuntime = dshRuntime;
        this.questionRegistry = questionRegistry;
        this.eventPublisher = eventPublisher;
    }

    /** 收到 DSH 的 question 请求：登记热仓，并把等待中提问快照推送本人。 */
    public void onQuestion(JsonNode message, long chatSessionId, String userId,
                           String workspace, String modelId) {
        String dshSessionId = message.path("sessionId").asText("");
        String requestId = message.path("requestId").asText("");
        // Uses get rather than path, so a missing field is null; the questions must be a non-empty
        // array.
        JsonNode asked = message.get("questions");
        if (dshSessionId.isEmpty() || requestId.isEmpty()
                || asked == null || !asked.isArray() || asked.isEmpty()) {
            return;
        }

        // 同一会话只保留最新问题，被替换的旧问题立即向 DSH 取消。
        List<PendingQuestion> replaced = questionRegistry.removeOtherForSession(
                chatSessionId, requestId);
        // Cancellation errors are swallowed, so the newer question is still registered even if DSH
        // cannot be reached.
        for (PendingQuestion existing : replaced) {
            cancelQuietly(existing);
        }

        PendingQuestion created = new PendingQuestion(requestId, dshSessionId,
                chatSessionId, userId, workspace, modelId, asked.deepCopy());
        PendingQuestion pending = questionRegistry.putIfAbsent(created);
        if (pending == created) {
            log.info("等待用户回答提问 {}", requestId);
        }
        eventPublisher.publish(userId, eventPublisher.question(pending));
    }

    /** 向 DSH 投递用户回答；投递失败保持热仓，使 HTTP 重试可安全重放。 */
    public void answerQuestion(String userId, long sessionId, String requestId, JsonNode answers) {
        // Ownership is checked first, so an unknown request yields 404 before the answers are
        // validated.
        PendingQuestion pending = requireQuestion(userId, sessionId, requestId);
        if (!validAnswers(pending.questions(), answers)) {
            throw new BusinessException(400, "回答无效");
        }
        ObjectNode message = objectMapper.createObjectNode();
        message.put("type", "question-answer");
        message.put("requestId", requestId);
        message.set("answers", answers);
        deliverQuestion(pending, message);
    }

    /** 用户选择不回答：向 DSH 投递 question-cancel 协议，本地热仓只作重试判定。 */
    public void cancelQuestion(String userId, long sessionId, String requestId) {
        PendingQuestion pending = requireQuestion(userId, sessionId, requestId);
        ObjectNode message = objectMapper.createObjectNode();
        message.put("type", "question-cancel");
        message.put("requestId", requestId);
        deliverQuestion(pending, message);
    }

    /** 清掉指定 DSH session 上仍等待中的提问。 */
    public void clear(String dshSessionId) {
        for (PendingQuestion pending : questionRegistry.removeByDshSession(dshSessionId)) {
            eventPublisher.publish(pending.userId(), eventPublisher.questionClear(pending));
        }
    }

    private PendingQuestion requireQuestion(String userId, long sessionId, String requestId) {
        // 本地热仓只用于确认该请求属于当前用户与会话，并承接投递重试。
        PendingQuestion pending = questionRegistry.find(requestId);
        if (pending == null || !userId.equals(pending.userId())
                || pending.chatSessionId() != sessionId) {
            throw new BusinessException(404, "问题已结束");
        }
        return pending;
    }

    /** 静默取消被替换的旧问题，失败只记录日志。 */
    private void cancelQuietly(PendingQuestion pending) {
        ObjectNode message = objectMapper.createObjectNode();
        message.put("type", "question-cancel");
        message.put("requestId", pending.requestId());
        try {
            // Failure is only logged: the record was already taken out of the registry, so there
            // is nothing left to retry.
            dshRuntime.replyQuestion(pending.workspace(), pending.modelId(), message);
        } catch (RuntimeException ex) {
            log.warn("取消过期提问失败: {}", ex.getMessage());
        }
    }

    private void deliverQuestion(PendingQuestion pending, ObjectNode message) {
        try {
            dshRuntime.replyQuestion(pending.workspace(), pending.modelId(), message);
        } catch (RuntimeException ex) {
            // The record stays registered and its snapshot is pushed again, so a repeated HTTP
            // call still passes requireQuestion.
            eventPublisher.publish(pending.userId(), eventPublisher.question(pending));
            throw new BusinessException(503, "回答没有送达");
        }
        clear(pending);
    }

    private void clear(PendingQuestion pending) {
        // Nothing is published when the record was already gone, for example because clear(String)
        // removed it by DSH session in the meantime.
        if (questionRegistry.remove(pending).isEmpty()) {
            return;
        }
        eventPublisher.publish(pending.userId(), eventPublisher.questionClear(pending));
    }

    private boolean validAnswers(JsonNode asked, JsonNode answers) {
        // Example: asked [{id:a},{id:b}] with answers
        // [{id:b,selected:["x"]},{id:a,selected:[],custom:"y"}] passes; listing a twice, or
        // answering an id that was not asked, fails.
        if (!asked.isArray() || answers == null || !answers.isArray()
                || asked.size() != answers.size()) {
            return false;
        }
        Set<String> questionIds = new HashSet<>();
        for (JsonNode question : asked) {
            String id = question.path("id").asText("");
            // Every question needs a non-empty id and no id may repeat, otherwise no set of
            // answers can match.
            if (id.isEmpty() || !questionIds.add(id)) {
                return false;
            }
        }
        Set<String> answered = new HashSet<>();
        for (JsonNode answer : answers) {
            String id = answer.path("id").asText("");
            if (!questionIds.contains(id) || !answered.add(id)) {
                return false;
            }
            // selected must be an array of strings; an empty array is accepted.
            JsonNode selected = answer.get("selected");
            if (selected == null || !selected.isArray()) {
                return false;
            }
            for (JsonNode item : selected) {
                if (!item.isTextual()) {
                    return false;
                }
            }
            // custom is optional and an explicit null is allowed, but any other non-string value
            // fails.
            if (answer.hasNonNull("custom") && !answer.get("custom").isTextual()) {
                return false;
            }
        }
        return answered.size() == questionIds.size();
    }
}
