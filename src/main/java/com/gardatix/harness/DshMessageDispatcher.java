/*
 * Answers the JSON-RPC requests that the child process sends over stdio, and routes the JSON lines
 * that arrive on the separate incremental stream. answerServerRequest always replies with the
 * request's id: approval requests are decided by a substring check, user questions are reported as
 * cancelled, and any other method gets a method-not-found error. dispatchStream parses each stream
 * line and switches on its "type" field. Every type goes to the current listener, except
 * "expert-query", which is answered here and written back through the stream writer. No failure
 * escapes either entry point; failures are only logged.
 */
package com.gardatix.harness;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 分发 dsh 推送的回调与增量，并答复权限、追问、专家查询请求。 */
final class DshMessageDispatcher {

    private static final Logger log = LoggerFactory.getLogger(DshMessageDispatcher.class);
    /**
     * Matched against the whole serialized request rather than one field, so this text appearing
     * anywhere in the message causes a rejection.
     */
    private static final String FULL_ACCESS = "danger-full-access";

    private final ObjectMapper objectMapper;
    /**
     * Resolved on every dispatch, so each message reaches whichever listener the supplier returns
     * at that moment.
     */
    private final Supplier<DshRuntime.Listener> listeners;
    private final DshStdioProtocol protocol;
    /**
     * Carries only expert answers back to the child process.
     */
    private final Consumer<JsonNode> streamWriter;

    DshMessageDispatcher(ObjectMapper objectMapper,
                         Supplier<DshRuntime.Listener> listeners,
                         DshStdioProtocol protocol,
                         Consumer<JsonNode> streamWriter) {
        this.objectMapper = objectMapper;
        this.listeners = listeners;
        this.protocol = protocol;
        this.streamWriter = streamWriter;
    }

    void answerServerRequest(JsonNode message) {
        String method = message.path("method").asText();
        ObjectNode response = objectMapper.createObjectNode();
        response.put("jsonrpc", "2.0");
        response.set("id", message.get("id"));
        if ("approval/request".equals(method)) {
            ObjectNode result = objectMapper.createObjectNode();
            // For example, a request whose parameters mention "danger-full-access" gets
            // {"outcome":"rejected"}; every other approval request is allowed once.
            String outcome = message.toString().contains(FULL_ACCESS) ? "rejected" : "allowed-once";
            if ("rejected".equals(outcome)) {
                log.info("已拒绝超出工作区的文件权限");
            }
            result.put("outcome", outcome);
            response.set("result", result);
        } else if ("user-question/ask".equals(method)) {
            ObjectNode result = objectMapper.createObjectNode();
            // The child process never receives an answer text; the question is always marked as
            // cancelled.
            result.put("cancelled", true);
            response.set("result", result);
        } else {
            ObjectNode error = objectMapper.createObjectNode();
            // -32601 is the JSON-RPC code for an unknown method, and it is used here for every
            // method not handled above.
            error.put("code", -32601);
            error.put("message", "Method not found");
            response.set("error", error);
        }
        try {
            protocol.write(response);
        } catch (RuntimeException ex) {
            log.warn("回复 dsh 请求失败: {}", ex.getMessage());
        }
    }

    void dispatchStream(String line) {
        JsonNode message;
        try {
            message = objectMapper.readTree(line);
        } catch (IOException ex) {
            log.warn("忽略无法解析的增量输出");
            // A line that cannot be parsed is dropped, and later lines are still processed.
            return;
        }
        try {
            String type = message.path("type").asText();
            if ("question".equals(type)) {
                listeners.get().onQuestion(message);
            } else if ("approval".equals(type)) {
                listeners.get().onApproval(message);
            } else if ("approval-clear".equals(type)) {
                listeners.get().onApprovalClear(message);
            } else if ("permission".equals(type)) {
                listeners.get().onPermission(message);
            } else if ("permission-error".equals(type)) {
                listeners.get().onPermissionError(message);
            } else if ("expert-query".equals(type)) {
                answerExpert(message);
            } else {
                listeners.get().onStream(message);
            }
        } catch (RuntimeException ex) {
            log.warn("处理文本增量失败: {}", ex.getMessage());
        }
    }

    private void answerExpert(JsonNode message) {
        String requestId = message.path("requestId").asText("");
        // Without a requestId the answer could not be correlated, so nothing is sent.
        if (requestId.isEmpty()) {
            return;
        }
        String expertId;
        try {
            // A missing sessionId is passed to the listener as an empty string.
            expertId = listeners.get().expertIdForSession(message.path("sessionId").asText(""));
        } catch (RuntimeException ex) {
            log.warn("查询专家失败: {}", ex.getMessage());
            return;
        }
        ObjectNode response = objectMapper.createObjectNode();
        response.put("type", "expert-answer");
        response.put("requestId", requestId);
        // A null expert is sent as "" so the field is always present in the answer.
        response.put("expertId", expertId == null ? "" : expertId);
        try {
            streamWriter.accept(response);
        } catch (RuntimeException ex) {
            log.warn("回复专家查询失败: {}", ex.getMessage());
        }
    }
}
