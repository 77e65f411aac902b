/*
 * Manages one child process for one workspace. It is started lazily on a single scheduler thread,
 * speaks request/response JSON over stdin/stdout through DshStdioProtocol, and attaches a stream
 * client to the port that the process prints on stderr. Each public task goes through enter(),
 * which refuses work once the process is retired and counts it in busy; that count, pending
 * requests and running sessions together keep claimIdle from reclaiming the process. Two reader
 * threads per child share one end flag, so only the first to see the process end clears session
 * state, fails pending requests, notifies the listener and schedules a reboot five seconds later.
 * stop(), shutdown() and a successful claimIdle() all set retired, which makes that reboot a
 * no-op.
 */
package com.gardatix.harness;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.gardatix.account.ModelRoute;
import com.gardatix.config.DshProperties;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 一个 dsh SDK 子进程，绑定一个工作区。
 *
 * <p>进程按需懒启动：创建时不启动，首次任务时异步拉起并通过 stderr 拿到增量接收器的端口。
 * 进程异常结束后隔 5 秒自动重连；{@link #shutdown()} 与空闲回收由池化层触发。</p>
 */
class DshProcess {

    private static final Logger log = LoggerFactory.getLogger(DshProcess.class);
    /**
     * find() is used on each stderr line, so this text may appear anywhere in the line; capture
     * group 1 is parsed as the port.
     */
    private static final Pattern STREAM_PORT = Pattern.compile("local-buddy-stream listening (\\d+)");

    private final String processKey;
    private final Path workspace;
    private final ObjectMapper objectMapper;
    private final DshProperties properties;
    private final ModelRoute model;
    private final Supplier<DshRuntime.Listener> listeners;

    // 生命周期：life 保证与任务进入的忙计数、生命周期转换互斥。
    private final Object life = new Object();
    // 当前进行中的任务；占用期间不回收。
    private final AtomicInteger busy = new AtomicInteger();
    // 已激活的会话：无需恢复即可 prompt。
    private final CopyOnWriteArraySet<String> liveSessions = new CopyOnWriteArraySet<>();
    // 各会话当前是否仍在运行（最近一次状态为 running）；处于运行中的会话不回收。
    private final Set<String> running = ConcurrentHashMap.newKeySet();
    /**
     * One daemon thread runs boots, delayed reboots and queued stops one after another, so two
     * boots never overlap; after shutdownNow any new submission is rejected.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "dsh-lifecycle");
        thread.setDaemon(true);
        return thread;
    });

    private final DshStreamClient streamClient;
    private final DshStdioProtocol protocol;
    private final DshRuntimeFiles runtimeFiles;
    private final DshMessageDispatcher dispatcher;

    /**
     * The volatile fields are written by the scheduler and reader threads and read by caller
     * threads without locking.
     */
    private volatile Process process;
    private volatile BufferedWriter stdin;
    private volatile boolean ready;
    private volatile boolean shuttingDown;
    // 退役后不再承载新任务，也不会触发补拉起。
    private volatile boolean retired;
    /**
     * Cleared together with retired; scheduleBoot reads it before arranging a reconnect.
     */
    private volatile boolean retain = true;
    /**
     * Set to null after a successful boot; unavailableReason() supplies a fallback text for null
     * or blank values.
     */
    private volatile String unavailableReason = "对话服务尚未就绪";
    // 最近一次活动时刻（nanoTime），供空闲回收判定。
    private volatile long lastUsed = System.nanoTime();

    DshProcess(String processKey, String workspace, ObjectMapper objectMapper,
               DshProperties properties, ModelRoute model,
               Supplier<DshRuntime.Listener> listeners) {
        this.processKey = processKey;
        this.workspace = Path.of(workspace);
        this.objectMapper = objectMapper;
        this.properties = properties;
        this.model = model;
        this.listeners = listeners;
        // The protocol reads stdin and ready through suppliers, so after a reboot it writes to the
        // new process without being rebuilt.
        this.protocol = new DshStdioProtocol(objectMapper, () -> stdin, () -> ready, this::unavailableReason);
        this.runtimeFiles = new DshRuntimeFiles(objectMapper);
        // The stream client's liveness check goes false once this object is stopping or retired or
        // the child has exited.
        this.streamClient = new DshStreamClient(objectMapper, scheduler,
                () -> !shuttingDown && !retired && process != null && process.isAlive(),
                this::handleStreamLine);
        // Expert answers from the dispatcher go back out through this process's stream client.
        this.dispatcher = new DshMessageDispatcher(objectMapper, listeners, protocol, this::writeStream);
    }

    String processKey() {
        return processKey;
    }

    boolean isRetired() {
        return retired;
    }

    /** 在回收锁内试图把进程从调度中原子摘除；已退役、有任务进行中或仍在运行中的会话则放弃。 */
    boolean claimIdle(long now, long idleNanos) {
        // Holding the life lock keeps enter() from adding a task between these checks and the
        // retirement below.
        synchronized (life) {
            if (retired || shuttingDown || busy.get() > 0 || protocol.hasPending()
                    || !running.isEmpty()) {
                return false;
            }
            // For example, with idleNanos set to ten minutes and the last activity four minutes
            // ago, the process is kept.
            if (now - lastUsed < idleNanos) {
                return false;
            }
            // This only marks the process as retired and does not stop the child; from here on
            // enter() rejects new tasks and scheduleBoot does nothing.
            retired = true;
            retain = false;
            return true;
        }
    }

    /** 阻塞等待进程就绪（含模型可用性检查）。 */
    void awaitReady() {
        // The busy count is taken before submitting, so the process cannot be reclaimed while a
        // caller waits; the finally block releases it on every path.
        enter();
        try {
            // Concurrent callers queue on the scheduler thread; once one boot succeeds, later
            // calls return at once because ready is already true. A timeout only stops the wait,
            // not the boot task itself.
            scheduler.submit(this::bootIfNeeded).get(120, TimeUnit.SECONDS);
        } catch (TimeoutException ex) {
            throw new IllegalStateException("对话服务启动超时");
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("对话服务启动被中断");
        } catch (ExecutionException ex) {
            Throwable cause = ex.getCause();
            // Reports the deepest cause's message, such as a missing plugin path, instead of the
            // wrapper exception's text.
            throw new IllegalStateException(cause == null ? "对话服务启动失败" : rootMessage(cause));
        } catch (RejectedExecutionException ex) {
            throw new IllegalStateException("对话服务已关闭");
        } finally {
            busy.decrementAndGet();
        }
    }

    boolean isLive(String dshSessionId) {
        return liveSessions.contains(dshSessionId);
    }

    void markLive(String dshSessionId) {
        liveSessions.add(dshSessionId);
    }

    JsonNode prompt(String dshSessionId, ArrayNode contentBlocks) {
        // Empty input is rejected before enter(), so it never touches busy or lastUsed.
        if (contentBlocks == null || contentBlocks.isEmpty()) {
            throw new IllegalStateException("请输入内容");
        }
        enter();
        try {
            ObjectNode params = objectMapper.createObjectNode();
            params.put("sessionId", dshSessionId);
            params.set("contentBlocks", contentBlocks);
            return protocol.request("session/prompt", params, 60);
        } finally {
            busy.decrementAndGet();
        }
    }

    JsonNode resume(String dshSessionId) {
        enter();
        try {
            ObjectNode params = objectMapper.createObjectNode();
            params.put("sessionId", dshSessionId);
            return protocol.request("session/resume", params, 60);
        } finally {
            busy.decrementAndGet();
        }
    }

    /** 停止子进程，并在清理完成后发出断开通知。 */
    void stop(String reason) {
        // A second stop after a full stop returns here. A process retired only by claimIdle still
        // has shuttingDown false, so stop continues and cleans it up.
        synchronized (life) {
            if (retired && shuttingDown) {
                return;
            }
            retired = true;
            retain = false;
            shuttingDown = true;
        }
        try {
            // Cleanup is queued behind any boot already running on the scheduler; once the
            // scheduler is shut down, it runs on the caller's thread instead.
            scheduler.execute(() -> destroyAndNotify(reason));
        } catch (RejectedExecutionException ex) {
            destroyAndNotify(reason);
        }
    }

    /** 关闭对话服务并取消后续重连。 */
    void shutdown() {
        // Unlike stop, this runs its whole cleanup on the caller's thread and first asks the child
        // to shut down before killing it.
        synchronized (life) {
            retired = true;
            retain = false;
            shuttingDown = true;
        }
        ready = false;
        if (process != null && process.isAlive() && stdin != null) {
            try {
                protocol.request("shutdown", objectMapper.createObjectNode(), 3);
            } catch (RuntimeException ex) {
                log.debug("关闭 dsh 时未收到 shutdown 响应: {}", ex.getMessage());
            }
        }
        destroyProcess();
        streamClient.close();
        failPending("对话服务已关闭");
        liveSessions.clear();
        running.clear();
        notifyDisconnected();
        // shutdownNow also drops any reconnect that is already scheduled.
        scheduler.shutdownNow();
    }

    private void enter() {
        synchronized (life) {
            // The check and the increment sit under one lock, so no task can enter after claimIdle
            // or stop has set its flags.
            if (retired || shuttingDown) {
                throw new IllegalStateException("对话服务已关闭");
            }
            busy.incrementAndGet();
            lastUsed = System.nanoTime();
        }
    }

    // ---- 启动 ----

    private void bootIfNeeded() {
        if (shuttingDown || retired) {
            throw new IllegalStateException("对话服务已关闭");
        }
        if (ready) {
            return;
        }
        boot();
        // Checked again after boot because stop or shutdown may have run meanwhile from another
        // thread.
        if (shuttingDown || retired) {
            throw new IllegalStateException("对话服务已关闭");
        }
        if (!ready) {
            // boot() never throws; it records its failure in unavailableReason, which is rethrown
            // here for awaitReady.
            throw new IllegalStateException(unavailableReason());
        }
    }

    private void boot() {
        if (shuttingDown || retired) {
            return;
        }
        // Without an API key nothing is started and no retry is scheduled, because scheduleBoot
        // also requires a key.
        if (model == null || !model.hasApiKey()) {
            ready = false;
            unavailableReason = "所选大模型未配置 API Key";
            log.warn(unavailableReason);
            return;
        }
        Process started = null;
        AtomicBoolean ended = new AtomicBoolean();
        CompletableFuture<Integer> portFuture = new CompletableFuture<>();
        try {
            Path home = DshRuntimeFiles.absolute(properties.getHome());
            Path plugin = DshRuntimeFiles.absolute(properties.getPlugin());
            Path runtimeDir = DshRuntimeFiles.absolute(properties.getRuntimeDir());
            Path harnessDir = DshRuntimeFiles.absolute(properties.getHarnessDir());
            Files.createDirectories(home);
            Files.createDirectories(workspace);
            Files.createDirectories(runtimeDir);
            if (!Files.isRegularFile(plugin)) {
                throw new IllegalStateException("找不到 Cordis 插件: " + plugin);
            }
            Path crawlPlugin = DshRuntimeFiles.absolute(properties.getCrawlPlugin());
            if (!Files.isRegularFile(crawlPlugin)) {
                throw new IllegalStateException("找不到联网抓取插件: " + crawlPlugin);
            }
            Path bin = runtimeFiles.resolveBin(harnessDir);
            Path patch = runtimeFiles.patchFile(runtimeDir, workspace, model);
            runtimeFiles.writePatch(patch, plugin, crawlPlugin, model,
                    properties.getSearchBaseUrl(), properties.getWebSearchResults(),
                    properties.getWebFetchTimeoutMs(), properties.getWebFetchMaxChars());
            // Any earlier child is killed first. Because destroyProcess clears the process field,
            // the old readers fail the identity check in onProcessEnded and do not trigger a
            // second reboot.
            destroyProcess();

            ProcessBuilder builder = new ProcessBuilder("node", bin.toString(),
                    "--profile", "sdk", "--patch", patch.toString());
            builder.directory(workspace.toFile());
            builder.environment().put("DSH_HOME", home.toString());
            builder.environment().put("GARDATIX_MODEL_API_KEY", model.apiKey());
            builder.environment().put("GARDATIX_CRAWL_URL", properties.getCrawlUrl());
            builder.environment().put("GARDATIX_SEARCH_BASE_URL", properties.getSearchBaseUrl());
            builder.environment().put("GARDATIX_WEB_FETCH_MAX_CHARS",
                    Integer.toString(properties.getWebFetchMaxChars()));
            builder.environment().put("GARDATIX_WEB_FETCH_TIMEOUT_MS",
                    Integer.toString(properties.getWebFetchTimeoutMs()));
            SearchApiKeyResolver.ResolvedKey searchKey =
                    new SearchApiKeyResolver().resolve(model, properties);
            if (searchKey.present()) {
                builder.environment().put("GARDATIX_SEARCH_API_KEY", searchKey.value());
                // The same resolved search key is exported under two variable names.
                builder.environment().put("DEEPSEEK_API_KEY", searchKey.value());
                log.info("联网搜索凭据来源: {}", searchKey.source());
            } else {
                log.warn("未找到联网搜索 API Key，web_search 将不可用");
            }

            started = builder.start();
            // Assigned before the readers start, so their identity check in onProcessEnded matches
            // this process.
            process = started;
            stdin = new BufferedWriter(new OutputStreamWriter(started.getOutputStream(), StandardCharsets.UTF_8));
            startStdoutReader(started, ended);
            startStderrReader(started, ended, portFuture);
            // The handshake reply arrives through the stdout reader, so that reader must already
            // be running.
            initialize();
            if (!portFuture.isDone()) {
                try {
                    // A missing port after five seconds is not fatal. If stderr closes first, the
                    // future fails and the ExecutionException ends this boot in the catch below.
                    portFuture.get(5, TimeUnit.SECONDS);
                } catch (TimeoutException ex) {
                    log.warn("未收到流式端口，回复将在生成结束后一次性显示");
                }
            }
            ready = true;
            unavailableReason = null;
            log.info("dsh SDK 已就绪，工作区 {}，模型 {}", workspace.getFileName(), model.displayName());
        } catch (Exception ex) {
            ready = false;
            unavailableReason = rootMessage(ex);
            log.error("启动 dsh 失败: {}", unavailableReason);
            failPending(unavailableReason);
            liveSessions.clear();
            running.clear();
            // Killing a started child makes its readers run onProcessEnded, which schedules the
            // retry; if nothing was started, the retry is scheduled directly.
            if (started != null) {
                started.destroyForcibly();
            } else {
                scheduleBoot();
            }
        }
    }

    private void initialize() {
        ObjectNode params = objectMapper.createObjectNode();
        params.put("cwd", workspace.toString());
        params.put("provider", model.runtimeProvider());
        params.put("model", model.modelName());
        params.put("approvalRequests", true);
        JsonNode result = protocol.request("initialize", params, 90);
        String name = result.path("serverInfo").path("name").asText("");
        // Any other server name fails the handshake, and boot() treats that as a startup failure.
        if (!"deepseek-harness-sdk-runtime".equals(name)) {
            throw new IllegalStateException("dsh 握手返回了意外的服务标识");
        }
    }

    // ---- IO 线程 ----

    private void startStdoutReader(Process started, AtomicBoolean ended) {
        Thread thread = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(started.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Every stdout line passes through noteActivity and then through the protocol,
                    // which sends responses, notifications and server requests to the matching
                    // handler.
                    protocol.read(line, this::noteActivity,
                            listeners.get()::onNotification, dispatcher::answerServerRequest);
                }
            } catch (IOException ex) {
                log.debug("读取 dsh stdout 结束: {}", ex.getMessage());
            } finally {
                onProcessEnded(started, ended);
            }
        }, "dsh-stdout");
        thread.setDaemon(true);
        thread.start();
    }

    private void startStderrReader(Process started, AtomicBoolean ended,
                                   CompletableFuture<Integer> portFuture) {
        Thread thread = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(started.getErrorStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    Matcher matcher = STREAM_PORT.matcher(line);
                    if (matcher.find()) {
                        int port = Integer.parseInt(matcher.group(1));
                        portFuture.complete(port);
                        // Every matching line connects the stream client again, but only the first
                        // match completes the future.
                        streamClient.connect(port);
                    } else {
                        log.debug("dsh: {}", line);
                    }
                }
            } catch (IOException ex) {
                log.debug("读取 dsh stderr 结束: {}", ex.getMessage());
            } finally {
                // Has no effect if the port was already reported; otherwise it wakes boot() at
                // once instead of leaving it waiting five seconds.
                portFuture.completeExceptionally(new IllegalStateException("dsh 进程已退出"));
                onProcessEnded(started, ended);
            }
        }, "dsh-stderr");
        thread.setDaemon(true);
        thread.start();
    }

    private void onProcessEnded(Process started, AtomicBoolean ended) {
        // Both reader threads call this method, and the shared flag lets only the first one run
        // the cleanup.
        if (!ended.compareAndSet(false, true)) {
            return;
        }
        // A child that has been replaced or deliberately destroyed no longer matches the process
        // field, so its end triggers no cleanup, notification or reboot.
        if (started != process) {
            return;
        }
        ready = false;
        liveSessions.clear();
        running.clear();
        failPending("对话服务已断开");
        streamClient.close();
        // Checked again because another thread may have swapped the process during the cleanup
        // above.
        if (process == started) {
            process = null;
            stdin = null;
        }
        notifyDisconnected();
        scheduleBoot();
    }

    private void scheduleBoot() {
        // A retired, stopping or keyless process is never reconnected.
        if (!retain || shuttingDown || retired || !hasApiKey()) {
            return;
        }
        unavailableReason = "对话服务已断开，正在重连";
        try {
            // The delayed bootIfNeeded does nothing if the process is already ready and throws
            // inside the scheduler if it has been retired.
            scheduler.schedule(this::bootIfNeeded, 5, TimeUnit.SECONDS);
        } catch (RejectedExecutionException ex) {
            log.debug("对话服务已停止，不再重连");
        }
    }

    private void noteActivity(JsonNode message) {
        // Every stdout message counts as activity for idle reclaim, not only session status
        // changes.
        lastUsed = System.nanoTime();
        if (!"session.status".equals(message.path("method").asText())) {
            return;
        }
        String sessionId = message.path("params").path("sessionId").asText("");
        if (sessionId.isEmpty()) {
            return;
        }
        String status = message.path("params").path("status").asText("");
        // Only "running" and "idle" change the set; other statuses leave a session's entry as it
        // was.
        if ("running".equals(status)) {
            running.add(sessionId);
        } else if ("idle".equals(status)) {
            running.remove(sessionId);
        }
    }

    void writeStream(JsonNode message) {
        streamClient.write(message);
    }

    private void handleStreamLine(String line) {
        lastUsed = System.nanoTime();
        dispatcher.dispatchStream(line);
    }

    // ---- 关闭 ----

    private void destroyAndNotify(String reason) {
        ready = false;
        // Pending requests fail with the caller's reason; because destroyProcess clears the
        // process field, the readers' own end handling does not run afterwards.
        failPending(reason);
        liveSessions.clear();
        running.clear();
        destroyProcess();
        streamClient.close();
        notifyDisconnected();
        scheduler.shutdownNow();
    }

    private void destroyProcess() {
        Process current = process;
        // The fields are cleared before the kill, so the exiting readers see a mismatch in
        // onProcessEnded.
        process = null;
        stdin = null;
        if (current != null) {
            current.destroyForcibly();
        }
    }

    private void failPending(String message) {
        protocol.failPending(message);
    }

    private void notifyDisconnected() {
        try {
            listeners.get().onDisconnected(processKey);
        } catch (RuntimeException ex) {
            log.warn("通知对话断开失败: {}", ex.getMessage());
        }
    }

    // ---- 辅助 ----

    private boolean hasApiKey() {
        return model != null && model.hasApiKey();
    }

    private String unavailableReason() {
        // A missing API key takes precedence over any stored reason.
        if (!hasApiKey()) {
            return "所选大模型未配置 API Key";
        }
        return unavailableReason != null && !unavailableReason.isBlank()
                ? unavailableReason
                : "对话服务尚未就绪";
    }

    private static String rootMessage(Throwable throwable) {
        Throwable current = throwable;
        // Follows the cause chain to its end and stops where an exception is its own cause; for
        // example, an ExecutionException wrapping an IllegalStateException yields the
        // IllegalStateException's message.
        while (current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
        }
        String message = current.getMessage();
        return message == null || message.isBlank() ? "对话服务启动失败" : message;
    }
}
