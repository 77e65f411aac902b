/*
 * Matches JSON-RPC requests to replies over newline-delimited JSON on dsh's stdin and stdout, and
 * routes everything else the process prints. A caller of request gets a string id, registers a
 * future under it, writes the line and blocks; the reader thread feeds each stdout line to read,
 * which completes that future by id or hands the message to the notification or server-request
 * handler. The writer, readiness and failure reason come from suppliers owned by the process
 * wrapper. writeLock serializes both writes and id allocation, and failPending wakes all waiting
 * callers when the process goes away.
 */
package com.gardatix.harness;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** dsh stdio JSON-RPC 的请求匹配与消息分发。 */
final class DshStdioProtocol {

    private static final Logger log = LoggerFactory.getLogger(DshStdioProtocol.class);

    private final ObjectMapper objectMapper;
    private final Supplier<BufferedWriter> writerSupplier;
    private final Supplier<Boolean> readySupplier;
    private final Supplier<String> unavailableReason;
    private final Object writeLock = new Object();
    private final ConcurrentHashMap<String, CompletableFuture<JsonNode>> pending = new ConcurrentHashMap<>();
    /**
     * Ids start at 1 and are only advanced under writeLock.
     */
    private long nextId = 1;

    DshStdioProtocol(
            ObjectMapper objectMapper,
            Supplier<BufferedWriter> writerSupplier,
            Supplier<Boolean> readySupplier,
            Supplier<String> unavailableReason
    ) {
        this.objectMapper = objectMapper;
        this.writerSupplier = writerSupplier;
        this.readySupplier = readySupplier;
        this.unavailableReason = unavailableReason;
    }

    JsonNode request(String method, JsonNode params, long timeoutSeconds) {
        // Before the process reports ready, only initialize and shutdown may be sent.
        if (!readySupplier.get() && !"initialize".equals(method) && !"shutdown".equals(method)) {
            throw new IllegalStateException(unavailableReason.get());
        }
        String id = nextRequestId();
        ObjectNode request = objectMapper.createObjectNode();
        request.put("jsonrpc", "2.0");
        request.put("id", id);
        request.put("method", method);
        if (params != null) {
            request.set("params", params);
        }
        CompletableFuture<JsonNode> future = new CompletableFuture<>();
        // The future is registered before writing so a reply that arrives at once still finds it.
        pending.put(id, future);
        try {
            write(request);
            return future.get(timeoutSeconds, TimeUnit.SECONDS);
        } catch (TimeoutException ex) {
            // The entry is dropped so a late reply is ignored by read.
            pending.remove(id);
            throw new IllegalStateException("对话服务响应超时");
        } catch (InterruptedException ex) {
            pending.remove(id);
            Thread.currentThread().interrupt();
            throw new IllegalStateException("对话服务调用被中断");
        } catch (ExecutionException ex) {
            // Here read or failPending has already removed the entry; the deepest cause's message
            // is passed on.
            String message = ex.getCause() == null ? "对话服务调用失败" : rootMessage(ex.getCause());
            throw new IllegalStateException(message);
        } catch (IllegalStateException ex) {
            // write failed, so no reply will come for this entry.
            pending.remove(id);
            throw ex;
        }
    }

    void write(JsonNode message) {
        // A null writer means no process is attached.
        BufferedWriter writer = writerSupplier.get();
        if (writer == null) {
            throw new IllegalStateException(unavailableReason.get());
        }
        try {
            // The lock keeps lines from concurrent callers from interleaving; flush makes each
            // message reach dsh at once.
            synchronized (writeLock) {
                writer.write(objectMapper.writeValueAsString(message));
                writer.write('\n');
                writer.flush();
            }
        } catch (IOException ex) {
            // The IllegalStateException lets request remove its pending entry.
            throw new IllegalStateException("无法写入对话服务");
        }
    }

    void read(
            String line,
            Consumer<JsonNode> activityHandler,
            Consumer<JsonNode> notificationHandler,
            Consumer<JsonNode> serverRequestHandler
    ) {
        if (line.isBlank()) {
            return;
        }
        JsonNode message;
        try {
            message = objectMapper.readTree(line);
        } catch (IOException ex) {
            // dsh 输出可能含 prompt、路径或凭据；非 JSON 的行不记录原始内容。
            log.warn("忽略无法解析的 dsh 输出");
            return;
        }
        // Every parsed message, including replies, reaches the activity handler before routing.
        activityHandler.accept(message);
        // method plus id is a request from dsh; method alone is a notification; id alone is a
        // reply. Only notification handler errors are caught and logged here.
        if (message.hasNonNull("method") && message.has("id")) {
            serverRequestHandler.accept(message);
            return;
        }
        if (message.hasNonNull("method")) {
            try {
                notificationHandler.accept(message);
            } catch (RuntimeException ex) {
                log.warn("处理 dsh 通知失败: {}", ex.getMessage());
            }
            return;
        }
        if (!message.has("id")) {
            return;
        }
        // The id is compared as text, so a numeric 7 matches the request sent as "7".
        CompletableFuture<JsonNode> future = pending.remove(message.get("id").asText());
        if (future == null) {
            return;
        }
        // An error reply fails the caller with error.message, or a default text if it has none.
        if (message.has("error")) {
            future.completeExceptionally(new IllegalStateException(
                    message.path("error").path("message").asText("对话服务调用失败")));
        } else {
            // A reply without "result" completes with a missing node, not null.
            future.complete(message.path("result"));
        }
    }

    void failPending(String reason) {
        // Futures are copied and the map cleared first, so replies that arrive during this loop no
        // longer match.
        var futures = new ArrayList<>(pending.values());
        pending.clear();
        for (var future : futures) {
            future.completeExceptionally(new IllegalStateException(reason));
        }
    }

    boolean hasPending() {
        return !pending.isEmpty();
    }

    private String nextRequestId() {
        synchronized (writeLock) {
            return Long.toString(nextId++);
        }
    }

    private static String rootMessage(Throwable throwable) {
        Throwable current = throwable;
        // The self-cause check stops the walk on a throwable that points to itself.
        while (current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
        }
        String message = current.getMessage();
        // A missing or blank message gets a fixed startup-failure text.
        return message == null || message.isBlank() ? "对话服务启动失败" : message;
    }
}
