package com.gardatix.harness;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.gardatix.account.ModelRoute;
import com.gardatix.config.DshProperties;

import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

/**
 * dsh stdio JSON-RPC 传输层：按模型编号与生效配置复用进程，输出闲置 10 分钟后自动停用。
 */
@Component
public class DshRuntime {
    static final long IDLE_NANOS = TimeUnit.MINUTES.toNanos(10L);

    public interface Listener {
        default void onNotification(JsonNode message) {
        }

        default void onStream(JsonNode message) {
        }

        default void onQuestion(JsonNode message) {
        }

        default void onApproval(JsonNode message) {
        }

        default void onApprovalClear(JsonNode message) {
        }

        default void onPermission(JsonNode message) {
        }

        default void onPermissionError(JsonNode message) {
        }

        default String expertIdForSession(String dshSessionId) {
            return "";
        }

        default void onDisconnected(String processKey) {
        }
    }

    private final ObjectMapper objectMapper;
    private final DshProperties properties;
    private final Object poolLock = new Object();
    private final ConcurrentHashMap<String, DshProcess> processes = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, String> currentKeys = new ConcurrentHashMap<>();
    private final ScheduledExecutorService idleSweep = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "dsh-idle");
        thread.setDaemon(true);
        return thread;
    });
    private volatile Listener listener = new Listener() {
    };
    private volatile boolean closed;

    public DshRuntime(ObjectMapper objectMapper, DshProperties properties) {
        this.objectMapper = objectMapper;
        this.properties = properties;
        idleSweep.scheduleWithFixedDelay(this::retireIdle, 1, 1, TimeUnit.MINUTES);
    }

    public void setListener(Listener listener) {
        this.listener = listener == null ? new Listener() {
        } : listener;
    }

    /** 保证模型对应的当前进程可接收请求；进程在启动中被退休时重试一次。 */
    public void ensureReady(String workspace, ModelRoute model) {
        requireWorkspace(workspace);
        if (model == null || model.id() == null || model.id().isBlank()) {
            throw new IllegalStateException("未选择可用的大模型");
        }
        RuntimeException last = null;
        for (int attempt = 0; attempt < 2; attempt++) {
            DshProcess process = acquire(workspace, model);
            try {
                process.awaitReady();
                return;
            } catch (RuntimeException ex) {
                last = ex;
                if (!process.isRetired() || attempt == 1) {
                    throw ex;
                }
            }
        }
        throw last == null ? new IllegalStateException("对话服务尚未就绪") : last;
    }

    /** 判断会话是否已在当前进程中完成过初始化上下文发送。 */
    public boolean isLive(String workspace, String modelId, String dshSessionId) {
        DshProcess process = processes.get(currentKey(workspace, modelId));
        return process != null && process.isLive(dshSessionId);
    }

    /** 标记一个会话已发送过完整初始化上下文。 */
    public void markLive(String workspace, String modelId, String dshSessionId) {
        DshProcess process = processes.get(currentKey(workspace, modelId));
        if (process != null) {
            process.markLive(dshSessionId);
        }
    }

    /** 返回进程池的粗粒度健康状态，不暴露模型编号、会话编号或配置标识。 */
    public String healthStatus() {
        if (closed) {
            return "DOWN";
        }
        boolean running = processes.values().stream().anyMatch(process -> !process.isRetired());
        return running ? "RUNNING" : "IDLE";
    }

    public JsonNode prompt(String workspace, String modelId, String dshSessionId, ArrayNode contentBlocks) {
        return require(workspace, modelId).prompt(dshSessionId, contentBlocks);
    }

    public JsonNode resume(String workspace, String modelId, String dshSessionId) {
        return require(workspace, modelId).resume(dshSessionId);
    }

    public void replyQuestion(String workspace, String modelId, JsonNode message) {
        require(workspace, modelId).writeStream(message);
    }

    public void stopAgent(String workspace, String modelId, String dshSessionId) {
        ObjectNode message = objectMapper.createObjectNode();
        message.put("type", "stop");
        message.put("sessionId", dshSessionId);
        require(workspace, modelId).writeStream(message);
    }

    public void reload() {
        for (DshProcess process : takeAll()) {
            process.stop("对话服务正在重载");
        }
    }

    @PreDestroy
    public void shutdown() {
        closed = true;
        idleSweep.shutdownNow();
        for (DshProcess process : takeAll()) {
            process.shutdown();
        }
    }

    private DshProcess acquire(String workspace, ModelRoute model) {
        synchronized (poolLock) {
            if (closed) {
                throw new IllegalStateException("对话服务已关闭");
            }
            String key = processKey(workspace, model.id(), model.configRevision());
            DshProcess process = processes.get(key);
            if (process == null || process.isRetired()) {
                ensureCapacity();
                process = new DshProcess(key, workspace, objectMapper, properties, model, this::currentListener);
                processes.put(key, process);
                currentKeys.put(legacyKey(workspace, model.id()), key);
                retireOtherRevisions(workspace, model.id(), key);
            }
            return process;
        }
    }

    private void ensureCapacity() {
        int limit = Math.max(1, properties.getMaxProcesses());
        if (processes.size() < limit) {
            return;
        }
        long now = System.nanoTime();
        List<DshProcess> expired = new ArrayList<>();
        for (DshProcess process : new ArrayList<>(processes.values())) {
            if (process.claimIdle(now, 0L)) {
                processes.remove(process.processKey(), process);
                currentKeys.remove(legacyKey(process.processKey()), process.processKey());
                expired.add(process);
            }
        }
        for (DshProcess process : expired) {
            process.stop("进程池已满，回收空闲进程");
        }
        if (processes.size() >= limit) {
            throw new IllegalStateException("对话进程已达上限，请稍后重试");
        }
    }

    private DshProcess require(String workspace, String modelId) {
        DshProcess process = processes.get(currentKey(workspace, modelId));
        if (process == null || process.isRetired()) {
            throw new IllegalStateException("对话服务已关闭");
        }
        return process;
    }

    private List<DshProcess> takeAll() {
        synchronized (poolLock) {
            List<DshProcess> snapshot = new ArrayList<>(processes.values());
            processes.clear();
            currentKeys.clear();
            return snapshot;
        }
    }

    private void retireIdle() {
        long now = System.nanoTime();
        List<DshProcess> expired = new ArrayList<>();
        synchronized (poolLock) {
            if (closed) {
                return;
            }
            for (DshProcess process : new ArrayList<>(processes.values())) {
                if (process.claimIdle(now, IDLE_NANOS)) {
                    processes.remove(process.processKey(), process);
                    currentKeys.remove(legacyKey(process.processKey()), process.processKey());
                    expired.add(process);
                }
            }
        }
        for (DshProcess process : expired) {
            process.stop("对话服务已空闲关闭");
        }
    }

    private Listener currentListener() {
        Listener current = listener;
        return current == null ? new Listener() {
        } : current;
    }

    private static void requireWorkspace(String workspace) {
        if (workspace == null || workspace.isBlank()) {
            throw new IllegalStateException("工作区无效");
        }
    }

    private void retireOtherRevisions(String workspace, String modelId, String keepKey) {
        String prefix = legacyKey(workspace, modelId) + '\u0000';
        List<DshProcess> retired = new ArrayList<>();
        for (String key : new ArrayList<>(processes.keySet())) {
            if (key.startsWith(prefix) && !key.equals(keepKey)) {
                DshProcess old = processes.remove(key);
                if (old != null) {
                    retired.add(old);
                }
            }
        }
        for (DshProcess process : retired) {
            process.stop("模型配置已更新，旧进程已退休");
        }
    }

    private String currentKey(String workspace, String modelId) {
        String key = currentKeys.get(legacyKey(workspace, modelId));
        return key == null ? legacyKey(workspace, modelId) : key;
    }

    public static boolean belongsTo(String processKey, String workspace, String modelId) {
        return processKey != null && processKey.startsWith(legacyKey(workspace, modelId) + '\u0000');
    }

    public static String processKey(String workspace, String modelId, int configRevision) {
        return legacyKey(workspace, modelId) + '\u0000' + configRevision;
    }

    private static String legacyKey(String workspace, String modelId) {
        return (workspace == null ? "" : workspace) + '\u0000' + (modelId == null ? "" : modelId);
    }

    private static String legacyKey(String processKey) {
        if (processKey == null) {
            return "";
        }
        int revision = processKey.lastIndexOf('\u0000');
        return revision < 0 ? processKey : processKey.substring(0, revision);
    }
}
