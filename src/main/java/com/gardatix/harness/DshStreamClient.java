package com.gardatix.harness;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 连接本地增量通道，按行转发收到的消息并写出提问；断开后自动重连。
 */
final class DshStreamClient {
    private static final Logger log = LoggerFactory.getLogger(DshStreamClient.class);

    private final ObjectMapper objectMapper;
    private final ScheduledExecutorService scheduler;
    private final BooleanSupplier processAvailable;
    private final Consumer<String> lineConsumer;
    /**
     * Bumped by every open and close. A reader thread touches shared state only while its captured
     * value is still current, so a stale thread never replaces a newer connection or schedules a
     * second reconnect.
     */
    private final AtomicInteger generation = new AtomicInteger();

    private volatile Socket socket;
    private volatile BufferedWriter writer;
    private volatile int port;

    DshStreamClient(ObjectMapper objectMapper,
                    ScheduledExecutorService scheduler,
                    BooleanSupplier processAvailable,
                    Consumer<String> lineConsumer) {
        this.objectMapper = objectMapper;
        this.scheduler = scheduler;
        this.processAvailable = processAvailable;
        this.lineConsumer = lineConsumer;
    }

    void connect(int port) {
        this.port = port;
        open();
    }

    void write(JsonNode message) {
        // Read once, so the null check, the lock and the writes all use the same writer even if a
        // reconnect swaps the field.
        BufferedWriter current = writer;
        if (current == null) {
            throw new IllegalStateException("提问通道尚未就绪");
        }
        try {
            // Locking on the writer itself keeps concurrent callers from interleaving their JSON
            // lines.
            synchronized (current) {
                current.write(objectMapper.writeValueAsString(message));
                current.write('\n');
                current.flush();
            }
        } catch (IOException ex) {
            throw new IllegalStateException("无法写入提问通道");
        }
    }

    synchronized void close() {
        // Port 0 makes open and scheduleReconnect return early, so a reconnect that is already
        // queued does nothing.
        this.port = 0;
        generation.incrementAndGet();
        writer = null;
        Socket previous = socket;
        socket = null;
        closeQuietly(previous);
    }

    private synchronized void open() {
        int currentPort = port;
        if (currentPort <= 0 || !processAvailable.getAsBoolean()) {
            return;
        }
        int currentGeneration = generation.incrementAndGet();
        Socket previous = socket;
        socket = null;
        writer = null;
        closeQuietly(previous);
        // Connecting and reading both block, so each generation gets its own thread. It is a
        // daemon thread, so it does not keep the JVM alive.
        Thread thread = new Thread(() -> read(currentPort, currentGeneration), "dsh-stream");
        thread.setDaemon(true);
        thread.start();
    }

    private void read(int currentPort, int currentGeneration) {
        try (Socket connected = new Socket()) {
            connected.connect(new InetSocketAddress("127.0.0.1", currentPort), 3000);
            BufferedWriter connectedWriter = new BufferedWriter(
                    new OutputStreamWriter(connected.getOutputStream(), StandardCharsets.UTF_8));
            // A close or a newer open ran during the connect. Returning here closes this socket
            // without publishing it; the check and the publish share the lock close and open take.
            synchronized (this) {
                if (currentGeneration != generation.get()) {
                    return;
                }
                socket = connected;
                writer = connectedWriter;
            }
            log.info("已连接文本增量通道 {}", currentPort);
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connected.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // The loop ends when the peer closes the stream. Blank lines are never
                    // forwarded.
                    if (!line.isBlank()) {
                        lineConsumer.accept(line);
                    }
                }
            }
        } catch (IOException ex) {
            if (currentGeneration == generation.get()) {
                log.warn("文本增量通道断开: {}", ex.getMessage());
            }
        } finally {
            // Only the live generation clears the fields and retries, about one second later.
            if (currentGeneration == generation.get()) {
                socket = null;
                writer = null;
                scheduleReconnect();
            }
        }
    }

    private void scheduleReconnect() {
        if (port <= 0 || !processAvailable.getAsBoolean()) {
            return;
        }
        try {
            scheduler.schedule(this::open, 1, TimeUnit.SECONDS);
        } catch (RejectedExecutionException ex) {
            log.debug("提问通道不再重连");
        }
    }

    private static void closeQuietly(Socket candidate) {
        if (candidate == null) {
            return;
        }
        try {
            candidate.close();
        } catch (IOException ex) {
            log.debug("关闭增量通道失败: {}", ex.getMessage());
        }
    }
}
