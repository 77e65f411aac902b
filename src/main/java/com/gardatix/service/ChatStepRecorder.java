/*
 * Keeps one turn's tool-call steps as a JSON array. recordCall appends an open step, recordResult
 * fills in the outcome and result of the step with the same callId, and interrupt closes every
 * step still open as failed. After each change the whole array is written to the bound message
 * through the mapper, and recordCall and recordResult then publish a step or step-result event to
 * the user. Nothing is written until bindUserMessage supplies an id; steps recorded before that
 * are stored by the next save. Summaries, inputs and result bodies are derived from loosely typed
 * JSON and bounded in length.
 */
package com.gardatix.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.gardatix.mapper.ChatMessageMapper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records the Agent's actual actions for one turn.
 *
 * Each call carries its model-supplied input and result body. The steps are
 * stored on the user message and the same data is pushed live as events.
 */
final class ChatStepRecorder {

    private static final Logger log = LoggerFactory.getLogger(ChatStepRecorder.class);

    /**
     * Maximum length of the one-line summary made by clip; a longer value becomes 159 characters
     * plus an ellipsis.
     */
    private static final int DETAIL_LIMIT = 160;
    /**
     * Limit of 65,536 characters on input and result bodies; boundBody keeps the limit minus the
     * marker length and appends the marker, so a cut body is exactly the limit long.
     */
    private static final int BODY_LIMIT = 64 * 1024;
    private static final String BODY_TRUNCATED = "\n已截断";
    /**
     * Order matters: objectDetail takes the first key here whose value yields non-blank text, so
     * "title" wins over "command" when both are present.
     */
    private static final List<String> DETAIL_KEYS = List.of(
            "title", "description", "objective", "task", "task_name", "name",
            "question", "questions", "prompt", "message", "command", "cmd",
            "queries", "query", "pattern", "url", "uri", "file_path", "path",
            "target", "action", "status");

    private final long chatSessionId;
    private final String userId;
    private final ObjectMapper objectMapper;
    private final ChatMessageMapper messageMapper;
    private final ChatEventPublisher eventPublisher;
    /**
     * Guarded by this object's monitor. Each element holds callId, name, activity, summary, input,
     * ok and result; ok stays null while the call is open.
     */
    private final ArrayNode steps;
    /**
     * Null until bound; save skips writing while it is null.
     */
    private Long userMessageId;
    /**
     * Held around a whole save; save takes it before this object's monitor, and the other methods
     * take only this monitor, so the two are never taken in the opposite order.
     */
    private final Object saveLock = new Object();

    ChatStepRecorder(long chatSessionId,
                     String userId,
                     ObjectMapper objectMapper,
                     ChatMessageMapper messageMapper,
                     ChatEventPublisher eventPublisher) {
        this.chatSessionId = chatSessionId;
        this.userId = userId;
        this.objectMapper = objectMapper;
        this.messageMapper = messageMapper;
        this.eventPublisher = eventPublisher;
        this.steps = objectMapper.createArrayNode();
    }

    void bindUserMessage(Long messageId) {
        synchronized (this) {
            userMessageId = messageId;
        }
    }

    /**
     * Events without a name or callId are ignored. The summary and input are derived outside the
     * lock because they read only the event.
     */
    void recordCall(JsonNode data) {
        String name = data.path("name").asText("");
        String callId = data.path("callId").asText("");
        if (name.isEmpty() || callId.isEmpty()) return;
        String activity = activityOf(name);
        JsonNode arguments = data.get("arguments");
        String summary = argumentDetail(arguments);
        String input = argumentInput(arguments);
        // The step is appended before save and publish, so the stored array already contains the
        // step that the event announces.
        synchronized (this) {
            ObjectNode step = objectMapper.createObjectNode();
            step.put("callId", callId);
            step.put("name", name);
            step.put("activity", activity);
            step.put("summary", summary);
            step.put("input", input);
            // A null ok marks the call as open; interrupt closes only steps whose ok is not yet a
            // boolean.
            step.putNull("ok");
            step.put("result", "");
            steps.add(step);
        }
        // A failed save is only logged, so the event is published either way.
        save();

        Map<String, Object> event = new LinkedHashMap<>();
        event.put("type", "step");
        event.put("sessionId", chatSessionId);
        event.put("callId", callId);
        event.put("name", name);
        event.put("activity", activity);
        event.put("summary", summary);
        event.put("input", input);
        eventPublisher.publish(userId, event);
    }

    /**
     * A call counts as failed when message.isError is true or the event has a non-null top-level
     * error; the body then comes from errorBody instead of the content text.
     */
    void recordResult(JsonNode data) {
        JsonNode message = data.path("message");
        String callId = message.path("toolCallId").asText("");
        if (callId.isEmpty()) return;
        boolean failed = message.path("isError").asBoolean(false) || data.hasNonNull("error");
        String detail = boundBody(failed ? errorBody(data) : resultText(message.path("content")));
        boolean changed = false;
        synchronized (this) {
            // Only the first step with this callId is updated, and a repeated result overwrites
            // it. An unknown callId changes nothing, so neither a save nor an event follows.
            for (JsonNode raw : steps) {
                if (!callId.equals(raw.path("callId").asText())) continue;
                ObjectNode step = (ObjectNode) raw;
                step.put("ok", !failed);
                step.put("result", detail);
                changed = true;
                break;
            }
        }
        if (!changed) return;
        save();

        Map<String, Object> event = new LinkedHashMap<>();
        event.put("type", "step-result");
        event.put("sessionId", chatSessionId);
        event.put("callId", callId);
        event.put("ok", !failed);
        event.put("detail", detail);
        eventPublisher.publish(userId, event);
    }

    /**
     * Open steps become failed; a non-blank result is kept and a blank one gets the interrupted
     * marker. No event is published here.
     */
    void interrupt() {
        synchronized (this) {
            for (JsonNode raw : steps) {
                if (raw.path("ok").isBoolean()) continue;
                ObjectNode step = (ObjectNode) raw;
                step.put("ok", false);
                if (step.path("result").asText("").isBlank()) step.put("result", "已中断");
            }
        }
        save();
    }

    /**
     * The id and JSON are snapshotted under the lock and written outside it, but under saveLock, so
     * saves land in the order of their snapshots. A write failure is only logged, so recording goes
     * on.
     */
    private void save() {
        Long messageId;
        String json;
        synchronized (saveLock) {
            synchronized (this) {
                messageId = userMessageId;
                // Returning here releases both locks; nothing is written when unbound or when no
                // step exists.
                if (messageId == null || steps.isEmpty()) return;
                // Serialised under this monitor so a concurrent step update cannot change the
                // array midway.
                json = steps.toString();
            }
            try {
                messageMapper.updateWorkSteps(messageId, json);
            } catch (RuntimeException e) {
                log.warn("保存工作步骤失败: {}", e.getMessage());
            }
        }
    }

    /**
     * Maps a tool name to a display category, checked in this order: "file_inspect" gives search,
     * "terminal_open" gives commands, and any unknown name gives tools. Because the suffix test
     * comes first, "terminal_inspect" gives search.
     */
    private String activityOf(String name) {
        if ("read".equals(name) || "read_image".equals(name)) return "read";
        if ("grep".equals(name) || "glob".equals(name) || name.endsWith("_inspect")) return "search";
        if ("write".equals(name)) return "write";
        if ("edit".equals(name) || "apply_patch".equals(name)) return "edit";
        if ("bash".equals(name) || "pwsh".equals(name) || "exec_command".equals(name)
                || "write_stdin".equals(name) || name.startsWith("terminal_")) return "commands";
        if ("web_search".equals(name)) return "webSearch";
        if ("web_fetch".equals(name)) return "webFetch";
        if ("ask_user_question".equals(name)) return "question";
        return "tools";
    }

    /**
     * Arguments may be an object or a JSON string. The string is parsed first; an unparsable
     * string or any non-object value yields "".
     */
    private String argumentDetail(JsonNode arguments) {
        if (arguments == null || arguments.isNull() || arguments.isMissingNode()) return "";
        if (arguments.isObject()) return objectDetail(arguments);
        if (!arguments.isTextual()) return "";
        String raw = arguments.asText("");
        if (raw.isBlank()) return "";
        try {
            JsonNode object = objectMapper.readTree(raw);
            return object.isObject() ? objectDetail(object) : "";
        } catch (IOException e) {
            return "";
        }
    }

    private String objectDetail(JsonNode arguments) {
        for (String key : DETAIL_KEYS) {
            String value = detailValue(key, arguments.get(key));
            if (!value.isBlank()) return value;
        }
        return "";
    }

    /**
     * A questions array yields the first non-blank question text. A text value is clipped. A
     * string array is joined, e.g. ["a","b"] gives "a, b", but one non-text element makes the
     * whole key yield "" so the next key is tried. Numbers and objects yield "".
     */
    private String detailValue(String key, JsonNode value) {
        if (value == null || value.isNull()) return "";
        if ("questions".equals(key) && value.isArray()) {
            for (JsonNode item : value) {
                String question = clip(item.path("question").asText(""));
                if (!question.isBlank()) return question;
            }
            return "";
        }
        if (value.isTextual()) return clip(value.asText());
        if (value.isArray() && value.size() > 0) {
            StringBuilder joined = new StringBuilder();
            for (JsonNode item : value) {
                if (!item.isTextual()) return "";
                if (!joined.isEmpty()) joined.append(", ");
                joined.append(item.asText());
            }
            return clip(joined.toString());
        }
        return "";
    }

    /**
     * Pretty-prints the arguments. A string is parsed first so that JSON sent as text shows its
     * structure; "42" prints as 42, and a string that does not parse is kept raw and bounded.
     */
    private String argumentInput(JsonNode arguments) {
        if (arguments == null || arguments.isNull() || arguments.isMissingNode()) return "";
        JsonNode value = arguments;
        if (arguments.isTextual()) {
            String raw = arguments.asText("");
            if (raw.isBlank()) return "";
            try {
                value = objectMapper.readTree(raw);
            } catch (IOException e) {
                return boundBody(raw);
            }
        }
        try {
            return boundBody(objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(value));
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Prefers error.message, then error.reason, then the ordinary content text.
     */
    private String errorBody(JsonNode data) {
        JsonNode error = data.path("error");
        String message = error.path("message").asText("");
        if (!message.isBlank()) return message;
        String reason = error.path("reason").asText("");
        if (!reason.isBlank()) return reason;
        return resultText(data.path("message").path("content"));
    }

    /**
     * Text content is returned as is and a non-array value as compact JSON. For an array, text
     * parts contribute their text, other parts their JSON, empty pieces are skipped, and pieces
     * are joined by newlines; e.g. a text "a" followed by an image part gives "a", a newline, then
     * the image part's JSON.
     */
    private String resultText(JsonNode content) {
        if (content == null || content.isNull() || content.isMissingNode()) return "";
        if (content.isTextual()) return content.asText("");
        if (!content.isArray()) {
            try {
                return objectMapper.writeValueAsString(content);
            } catch (IOException e) {
                return "";
            }
        }
        StringBuilder body = new StringBuilder();
        for (JsonNode part : content) {
            String text;
            if ("text".equals(part.path("type").asText())) {
                text = part.path("text").asText("");
            } else {
                try {
                    text = objectMapper.writeValueAsString(part);
                } catch (IOException e) {
                    continue;
                }
            }
            if (text.isEmpty()) continue;
            if (!body.isEmpty()) body.append('\n');
            body.append(text);
        }
        return body.toString();
    }

    private String boundBody(String value) {
        // Null becomes ""; anything within the limit passes unchanged.
        if (value == null || value.isEmpty() || value.length() <= BODY_LIMIT) return value == null ? "" : value;
        // Math.max keeps the cut index from going negative if the marker were longer than the
        // limit.
        int keep = Math.max(0, BODY_LIMIT - BODY_TRUNCATED.length());
        return value.substring(0, keep) + BODY_TRUNCATED;
    }

    private String clip(String value) {
        // Runs of whitespace, newlines included, become single spaces. A 200-character value is
        // cut to 159 characters plus "…", 160 in all; the trim after the cut can make it shorter.
        String single = value.replaceAll("\\s+", " ").trim();
        if (single.length() <= DETAIL_LIMIT) return single;
        return single.substring(0, DETAIL_LIMIT - 1).trim() + "…";
    }
}
