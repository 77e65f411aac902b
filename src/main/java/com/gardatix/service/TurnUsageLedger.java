/*
 * Builds an exact token summary for one turn from DSH events fed to observe. step/start and
 * assistant/message register a step under the key turn:step, and assistant/message stores the
 * parsed usage under turn:step:attempt. llm/retry-started moves a step to its next attempt only
 * once the current attempt has usage. Any event that breaks this chain sets a sticky invalid flag.
 * finish returns null if the flag is set, if nothing was recorded, or if a started step lacks
 * usage for its latest attempt; otherwise it sums every recorded attempt, and it resets in every
 * case so the next turn starts empty.
 */
package com.gardatix.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 当前轮的精确 token 账本。
 *
 * <p>按 step 与重试次数记录 assistant 消息的用量，并从 message source 获取 provider/model。
 * 无法证明完整覆盖时让整轮不产生 usage。
 */
class TurnUsageLedger {

    /** JavaScript 可精确表示的最大整数。 */
    private static final long MAX_SAFE = 9_007_199_254_740_991L;

    /**
     * Current attempt number per turn:step key, starting at 0 and raised by each accepted retry.
     */
    private final Map<String, Integer> attemptIndex = new LinkedHashMap<>();
    /**
     * Steps that finish requires to have usage for their current attempt.
     */
    private final Set<String> startedSteps = new LinkedHashSet<>();
    /**
     * Parsed usage per turn:step:attempt; a second message for the same attempt overwrites the
     * first.
     */
    private final Map<String, Attempt> attempts = new LinkedHashMap<>();

    /**
     * Once set, observe ignores everything until finish resets the ledger.
     */
    private boolean invalid;

    /** 观察一个 DSH 通用事件；无法证明账本连续时立即进入安全失败态。 */
    void observe(String type, JsonNode data) {
        if (invalid) {
            return;
        }
        if ("step/start".equals(type)) {
            String key = stepKey(data);
            if (key == null) {
                invalid = true;
                return;
            }
            startedSteps.add(key);
            // putIfAbsent keeps an existing retry count if the same step starts again.
            attemptIndex.putIfAbsent(key, 0);
            return;
        }
        if ("step/end".equals(type)) {
            String key = stepKey(data);
            if (key == null) {
                invalid = true;
                return;
            }
            // An end for a step that never started is ignored; a started step that ends without
            // usage for its current attempt invalidates the turn.
            if (startedSteps.contains(key)
                    && !attempts.containsKey(attemptKey(key, currentAttempt(key)))) {
                invalid = true;
            }
            return;
        }
        if ("llm/retry-started".equals(type)) {
            String key = stepKey(data);
            // The attempt being abandoned must already have usage, or its tokens would go
            // uncounted. Example: step 2:5 with usage at 2:5:0 moves to attempt 1, and the next
            // message is stored at 2:5:1.
            if (key == null || !attempts.containsKey(attemptKey(key, currentAttempt(key)))) {
                invalid = true;
                return;
            }
            attemptIndex.put(key, currentAttempt(key) + 1);
            return;
        }
        if (!"assistant/message".equals(type)) {
            return;
        }
        String key = stepKey(data);
        if (key == null) {
            invalid = true;
            return;
        }
        // A message whose step/start was never seen still counts as a started step.
        startedSteps.add(key);
        int attempt = attemptIndex.computeIfAbsent(key, ignored -> 0);
        Attempt parsed = parseAttempt(data);
        if (parsed == null) {
            invalid = true;
            return;
        }
        attempts.put(attemptKey(key, attempt), parsed);
    }

    /** 生成本轮用量汇总；同一账本随即重置以隔离后续轮次。 */
    ObjectNode finish(ObjectMapper mapper) {
        try {
            if (invalid || attempts.isEmpty()) {
                return null;
            }
            for (String key : startedSteps) {
                if (!attempts.containsKey(attemptKey(key, currentAttempt(key)))) {
                    return null;
                }
            }
            return aggregate(mapper);
        } finally {
            // Runs on every return path, including the null ones, so leftover state never carries
            // into the next turn.
            reset();
        }
    }

    private void reset() {
        invalid = false;
        attemptIndex.clear();
        startedSteps.clear();
        attempts.clear();
    }

    private int currentAttempt(String stepKey) {
        return attemptIndex.getOrDefault(stepKey, 0);
    }

    /**
     * turn and step must be JSON integers, so 3 and 5 give "3:5", while 3.0 or a string yields
     * null and invalidates the event.
     */
    private static String stepKey(JsonNode data) {
        Long turn = integral(data.get("turn"));
        Long step = integral(data.get("step"));
        if (turn == null || step == null) {
            return null;
        }
        return turn + ":" + step;
    }

    private static String attemptKey(String stepKey, int attempt) {
        return stepKey + ":" + attempt;
    }

    private Attempt parseAttempt(JsonNode data) {
        JsonNode usage = data.get("usage");
        if (usage == null || usage.isNull() || !usage.isObject()) {
            // Falls back to the last object-form usage chunk in the stream when the message has no
            // usage object.
            usage = lastStreamUsage(data.get("stream"));
        }
        if (usage == null || !usage.isObject()) {
            return null;
        }
        // Both counts are required and must lie in 0..MAX_SAFE; anything else discards the whole
        // attempt.
        Long input = requiredCount(usage.get("inputTokens"));
        Long output = requiredCount(usage.get("outputTokens"));
        if (input == null || output == null) {
            return null;
        }
        Count cacheRead = optionalCount(usage.get("cacheReadTokens"));
        Count cacheWrite = optionalCount(usage.get("cacheWriteTokens"));
        Count reasoning = optionalCount(usage.get("reasoningTokens"));
        Count total = optionalCount(usage.get("totalTokens"));
        // An optional count may be absent, but one that is present and malformed rejects the
        // attempt.
        if (!cacheRead.valid || !cacheWrite.valid || !reasoning.valid || !total.valid) {
            return null;
        }
        // reasoning 是输出的子集；若显式更大则 provider 账本不一致，不能继续折算。
        if (reasoning.present && reasoning.value > output) {
            return null;
        }
        // inputTokens is taken as the uncached part, so the full prompt is input plus the known
        // cache counts: 100 input, 400 read and 50 write give 550.
        long derivedInput = input;
        if (cacheRead.present) derivedInput = add(derivedInput, cacheRead.value);
        if (cacheWrite.present) derivedInput = add(derivedInput, cacheWrite.value);
        // add signals overflow past MAX_SAFE with -1.
        if (derivedInput < 0) {
            return null;
        }

        long derivedTotal;
        if (total.present) {
            if (total.value < output) {
                return null;
            }
            // With total 700 and output 150 the prompt is 550. That figure must be at least the
            // known parts, and when both cache counts are present it must equal them.
            long inferredInput = total.value - output;
            // 已知缓存细分只能表示 prompt 的一部分；大于总量或可精确比较时不一致即拒绝。
            if (inferredInput < derivedInput) {
                return null;
            }
            if (cacheRead.present && cacheWrite.present && inferredInput != derivedInput) {
                return null;
            }
            derivedTotal = total.value;
        } else if (cacheRead.present && cacheWrite.present) {
            // When both cache counts are known and no total is given, the total is the full prompt
            // plus output: 550 + 150 = 700.
            derivedTotal = add(derivedInput, output);
            if (derivedTotal < 0) {
                return null;
            }
        } else {
            // 只有部分缓存细分却缺少总量时会出现未知 prompt 分量，无法得到 total。
            return null;
        }
        return new Attempt(input, output, derivedTotal, cacheRead, cacheWrite, reasoning,
                routeOf(data.path("message")));
    }

    /**
     * Sums across all recorded attempts, retried ones included. Each optional total appears only
     * when every attempt reported it, and the input sum is emitted as uncachedInputTokens.
     */
    private ObjectNode aggregate(ObjectMapper mapper) {
        long input = 0;
        long output = 0;
        long total = 0;
        boolean cacheRead = true;
        boolean cacheWrite = true;
        boolean reasoning = true;
        long cacheReadSum = 0;
        long cacheWriteSum = 0;
        long reasoningSum = 0;
        boolean routesKnown = true;
        Map<String, Route> routes = new LinkedHashMap<>();

        for (Attempt attempt : attempts.values()) {
            input = add(input, attempt.inputTokens);
            output = add(output, attempt.outputTokens);
            total = add(total, attempt.totalTokens);
            // add returns -1 on overflow, and any such sum drops the whole summary.
            if (input < 0 || output < 0 || total < 0) {
                return null;
            }
            if (attempt.cacheRead.present) cacheReadSum = add(cacheReadSum, attempt.cacheRead.value);
            else cacheRead = false;
            if (attempt.cacheWrite.present) cacheWriteSum = add(cacheWriteSum, attempt.cacheWrite.value);
            else cacheWrite = false;
            if (attempt.reasoning.present) reasoningSum = add(reasoningSum, attempt.reasoning.value);
            else reasoning = false;
            if (attempt.route == null) {
                routesKnown = false;
            } else {
                // Deduplicates routes by provider and model joined with a NUL separator, keeping
                // first-seen order.
                routes.putIfAbsent(attempt.route.provider + '\0' + attempt.route.model, attempt.route);
            }
        }
        // Optional sums are checked only when they will be written, since a sum with missing
        // attempts may hold -1 without being used.
        if ((cacheRead && cacheReadSum < 0)
                || (cacheWrite && cacheWriteSum < 0)
                || (reasoning && reasoningSum < 0)) {
            return null;
        }

        ObjectNode out = mapper.createObjectNode();
        out.put("uncachedInputTokens", input);
        out.put("outputTokens", output);
        out.put("totalTokens", total);
        if (cacheRead) out.put("cacheReadTokens", cacheReadSum);
        if (cacheWrite) out.put("cacheWriteTokens", cacheWriteSum);
        if (reasoning) out.put("reasoningTokens", reasoningSum);
        // 只要任一步缺失实际路由，就不输出 routes。
        if (routesKnown && !routes.isEmpty()) {
            ArrayNode used = out.putArray("routes");
            for (Route route : routes.values()) {
                ObjectNode item = used.addObject();
                item.put("provider", route.provider);
                item.put("model", route.model);
            }
        }
        return out;
    }

    private static JsonNode lastStreamUsage(JsonNode stream) {
        if (stream == null || !stream.isArray()) {
            return null;
        }
        JsonNode lastUsable = null;
        for (JsonNode record : stream) {
            // Only records of type chunk whose chunk type is usage are considered.
            if (!"chunk".equals(record.path("type").asText())) {
                continue;
            }
            JsonNode chunk = record.get("chunk");
            if (chunk == null || !"usage".equals(chunk.path("type").asText())) {
                continue;
            }
            JsonNode usage = chunk.get("usage");
            // 只采用最后一个对象形式的 usage，null/非对象 usage 忽略。
            if (usage != null && usage.isObject()) {
                lastUsable = usage;
            }
        }
        return lastUsable;
    }

    private static Route routeOf(JsonNode message) {
        JsonNode source = message.path("source");
        String provider = source.path("provider").asText("");
        String model = source.path("model").asText("");
        // A missing provider or model gives no route, which later suppresses the routes array for
        // the whole turn.
        if (provider.isEmpty() || model.isEmpty()) {
            return null;
        }
        return new Route(provider, model);
    }

    private static Long requiredCount(JsonNode node) {
        Count c = optionalCount(node);
        return c.valid && c.present ? c.value : null;
    }

    private static Count optionalCount(JsonNode node) {
        // Null or missing means absent and still valid; a present value that is not an integer, is
        // negative, or exceeds MAX_SAFE is invalid.
        if (node == null || node.isNull() || node.isMissingNode()) {
            return Count.absent();
        }
        Long value = integral(node);
        if (value == null || value < 0 || value > MAX_SAFE) {
            return Count.invalid();
        }
        return Count.of(value);
    }

    private static Long integral(JsonNode node) {
        return node == null || node.isNull() || node.isMissingNode() || !node.isIntegralNumber()
                ? null : node.longValue();
    }

    private static long add(long left, long right) {
        // Returns -1 when either operand is negative, so an earlier -1 propagates, or when the sum
        // would pass MAX_SAFE; for example, add(MAX_SAFE, 1) is -1.
        if (left < 0 || right < 0 || left > MAX_SAFE - right) {
            return -1;
        }
        return left + right;
    }

    /**
     * Has three states: absent, invalid, or present with a value; only present values take part in
     * sums.
     */
    private static final class Count {
        private final boolean present;
        private final boolean valid;
        private final long value;

        private Count(boolean present, boolean valid, long value) {
            this.present = present;
            this.valid = valid;
            this.value = value;
        }

        private static Count absent() {
            return new Count(false, true, 0);
        }

        private static Count invalid() {
            return new Count(false, false, 0);
        }

        private static Count of(long value) {
            return new Count(true, true, value);
        }
    }

    private static final class Route {
        private final String provider;
        private final String model;

        private Route(String provider, String model) {
            this.provider = provider;
            this.model = model;
        }
    }

    private static final class Attempt {
        private final long inputTokens;
        private final long outputTokens;
        /**
         * Total after derivation in parseAttempt, either the reported total or the full prompt
         * plus output; inputTokens stays the raw uncached count.
         */
        private final long totalTokens;
        private final Count cacheRead;
        private final Count cacheWrite;
        private final Count reasoning;
        private final Route route;

        private Attempt(long inputTokens, long outputTokens, long totalTokens, Count cacheRead,
                        Count cacheWrite, Count reasoning, Route route) {
            this.inputTokens = inputTokens;
            this.outputTokens = outputTokens;
            this.totalTokens = totalTokens;
            this.cacheRead = cacheRead;
            this.cacheWrite = cacheWrite;
            this.reasoning = reasoning;
            this.route = route;
        }
    }
}
