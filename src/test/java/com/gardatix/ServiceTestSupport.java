/*
 * Boots the whole service on a random port under the "stubs" profile, after launching a node
 * account server on a free local port and pointing the service's configuration at it and at
 * directories under target/test-data. Subclasses get helpers to sign their own user tokens, send
 * REST calls through TestRestTemplate, and unwrap the JSON "data" field of 200 answers. They can
 * also open a /ws/chat client, which buffers every incoming event under one lock and hands events
 * out in order through a cursor. Tests then wait for chosen events by predicate with a deadline.
 */
package com.gardatix;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletionStage;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Runs the service as the README starts it: the "stubs" profile, the account stand-in started with
 * node, and the runtime stand-in started by the service itself.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("stubs")
public abstract class ServiceTestSupport {
    /**
     * token() uses the UTF-8 bytes of this string as its HMAC key, so its tokens verify only where
     * the same bytes are the key.
     */
    protected static final String JWT_SECRET = "local-buddy-jwt-secret-key-2026-please-change-in-prod";
    protected static final String INTERNAL_TOKEN = "local-buddy-internal-token-2026";
    protected static final String ALICE_TOKEN = "alice-dev-token";
    protected static final String ALICE_ID = "6f1c2a7e-3b4d-4e5f-8a9b-0c1d2e3f4a5b";

    /**
     * Static, so it is shared by every test class in the JVM; a non-null value is what stops
     * startAccount() from launching node a second time.
     */
    private static Process account;
    /**
     * Picked before node starts and handed to it as ACCOUNT_PORT; the app.account-base-url
     * supplier reads it later.
     */
    private static int accountPort;

    @Autowired
    protected TestRestTemplate rest;
    @Autowired
    protected ObjectMapper json;
    @LocalServerPort
    protected int port;

    /**
     * Spring calls this while preparing the context, so node is already listening and accountPort
     * is fixed before any of these lazy suppliers is read.
     */
    @DynamicPropertySource
    static void standIns(DynamicPropertyRegistry registry) throws Exception {
        startAccount();
        registry.add("app.account-base-url", () -> "http://127.0.0.1:" + accountPort);
        // TEST_DB_URL from the environment wins; without it the tests need a local PostgreSQL
        // database named gardatix_test on port 5432.
        registry.add("spring.datasource.url", () -> System.getenv().getOrDefault(
                "TEST_DB_URL", "jdbc:postgresql://127.0.0.1:5432/gardatix_test"));
        // Keeps the service's workspace, home, runtime and library directories under
        // target/test-data.
        registry.add("app.dsh.workspace", () -> "target/test-data/workspace");
        registry.add("app.dsh.home", () -> "target/test-data/dsh-home");
        registry.add("app.dsh.runtime-dir", () -> "target/test-data/runtime");
        registry.add("app.library.dir", () -> "target/test-data/library");
    }

    /**
     * The lock together with the null check keeps it to one launch per JVM, even when several test
     * classes register properties.
     */
    private static synchronized void startAccount() throws Exception {
        if (account != null) {
            return;
        }
        // Binding port 0 makes the OS choose a free port; the socket is closed again so node can
        // bind that port itself.
        try (ServerSocket free = new ServerSocket(0)) {
            accountPort = free.getLocalPort();
        }
        ProcessBuilder builder = new ProcessBuilder("node", "stubs/account/server.js");
        builder.environment().put("ACCOUNT_PORT", String.valueOf(accountPort));
        new File("target").mkdirs();
        // Output and errors share one log file in target, which the mkdirs call above makes sure
        // exists; an unread pipe could otherwise fill and stall node.
        builder.redirectErrorStream(true).redirectOutput(new File("target/account-stand-in.log"));
        account = builder.start();
        // Kills node when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(account::destroy));
        // Tries a TCP connect every 100 ms for up to 15 seconds; the first connect that succeeds
        // means node is listening, and the method returns.
        Instant deadline = Instant.now().plusSeconds(15);
        while (Instant.now().isBefore(deadline)) {
            try (Socket ignored = new Socket("127.0.0.1", accountPort)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the account stand-in did not start");
    }

    /** A new user with a locally signed token; ids are UUIDs as the workspace layout wants. */
    protected static String newUser() {
        // Only the id; token(id) gives the matching bearer token.
        return UUID.randomUUID().toString();
    }

    /**
     * Builds an HMAC-signed JWT valid for one hour, with uid holding the full id, role USER and
     * audience gardatix-user. The subject is "user-" plus the first eight characters, so an id
     * such as 123e4567-e89b-... gives user-123e4567; an id shorter than eight characters makes
     * substring throw.
     */
    protected static String token(String userId) {
        return Jwts.builder()
                .subject("user-" + userId.substring(0, 8))
                .claim("uid", userId)
                .claim("role", "USER")
                .audience().add("gardatix-user").and()
                .expiration(Date.from(Instant.now().plusSeconds(3600)))
                .signWith(Keys.hmacShaKeyFor(JWT_SECRET.getBytes(StandardCharsets.UTF_8)))
                .compact();
    }

    /**
     * body is null when the response was not JSON; data() then fails with a NullPointerException,
     * so it needs a JSON answer.
     */
    protected record Answer(int status, JsonNode body, HttpHeaders headers, byte[] bytes) {
        JsonNode data() {
            return body.path("data");
        }
    }

    /**
     * Reads every body as bytes so that downloads survive too. A null token sends no Authorization
     * header. A MultiValueMap body gets no content type, so the form converter sets the multipart
     * type, and any other non-null body is sent as JSON.
     */
    protected Answer call(HttpMethod method, String path, String token, Object body) {
        HttpHeaders headers = new HttpHeaders();
        if (token != null) {
            headers.setBearerAuth(token);
        }
        if (body != null && !(body instanceof MultiValueMap)) {
            headers.setContentType(MediaType.APPLICATION_JSON);
        }
        ResponseEntity<byte[]> response = rest.exchange(path, method, new HttpEntity<>(body, headers), byte[].class);
        // Spring gives a null body for an empty response; the empty array keeps Answer.bytes
        // non-null.
        byte[] bytes = response.getBody() == null ? new byte[0] : response.getBody();
        JsonNode parsed = null;
        MediaType type = response.getHeaders().getContentType();
        // Parses only when the response type includes application/json, ignoring parameters such
        // as charset; application/problem+json does not include it and stays unparsed.
        if (type != null && type.includes(MediaType.APPLICATION_JSON)) {
            try {
                parsed = json.readTree(bytes);
            } catch (IOException ex) {
                // A body labeled JSON that does not parse fails the test at once and shows the raw
                // text.
                fail("not JSON: " + new String(bytes, StandardCharsets.UTF_8));
            }
        }
        return new Answer(response.getStatusCode().value(), parsed, response.getHeaders(), bytes);
    }

    protected Answer get(String path, String token) {
        return call(HttpMethod.GET, path, token, null);
    }

    protected Answer post(String path, String token, Object body) {
        return call(HttpMethod.POST, path, token, body);
    }

    protected JsonNode ok(Answer answer) {
        // The parsed body is the failure description, so a non-200 answer shows its error payload.
        assertThat(answer.status()).as(String.valueOf(answer.body())).isEqualTo(200);
        // A body without data gives a MissingNode, not null.
        return answer.data();
    }

    /**
     * Puts every file under the same part name, in the map's iteration order. Overriding
     * getFilename is what sends each entry as a file part with that name, since a plain
     * ByteArrayResource has no filename.
     */
    protected static MultiValueMap<String, Object> files(String part, Map<String, byte[]> contents) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        contents.forEach((name, bytes) -> form.add(part, new ByteArrayResource(bytes) {
            @Override
            public String getFilename() {
                return name;
            }
        }));
        return form;
    }

    protected long newChat(String token, Map<String, ?> request) {
        // A response without an id yields 0 from asLong.
        return ok(post("/api/chat/sessions", token, request)).path("id").asLong();
    }

    protected ChatSocket socket(String token) {
        // The token goes unencoded into the query string, so it must hold only URI-legal
        // characters; URI.create throws otherwise.
        return new ChatSocket("ws://127.0.0.1:" + port + "/ws/chat?token=" + token);
    }

    /** A /ws/chat client that keeps every event it receives, in order. */
    protected class ChatSocket implements WebSocket.Listener, AutoCloseable {
        /**
         * Every parsed event in arrival order; it is also the monitor the listener notifies and
         * readers wait on.
         */
        private final List<JsonNode> events = new ArrayList<>();
        /**
         * Joins text fragments until a frame marked last, since one message can arrive over
         * several onText calls.
         */
        private final StringBuilder partial = new StringBuilder();
        private final WebSocket socket;
        /**
         * Index just past the last event next() returned; next() never looks before it, but all()
         * does.
         */
        private int position;
        /**
         * Stays -1 until the server closes; volatile because the listener thread writes it while
         * test threads read it.
         */
        volatile int closeCode = -1;

        ChatSocket(String uri) {
            // join() blocks until the handshake completes and throws a CompletionException if the
            // connection is refused.
            socket = HttpClient.newHttpClient().newWebSocketBuilder()
                    .buildAsync(URI.create(uri), this).join();
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            partial.append(data);
            if (last) {
                try {
                    // Parsed and stored under the lock, and notifyAll wakes any next() call so it
                    // rescans.
                    JsonNode event = json.readTree(partial.toString());
                    synchronized (events) {
                        events.add(event);
                        events.notifyAll();
                    }
                } catch (IOException ex) {
                    // Non-JSON text ends the listener instead of being stored.
                    throw new IllegalStateException(ex);
                }
                partial.setLength(0);
            }
            // The client delivers messages only as they are requested, so asking for one more
            // keeps frames flowing; returning null lets it release data at once.
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            // Set before notifying, so waiters in next() and awaitClose() see it when they wake.
            closeCode = statusCode;
            synchronized (events) {
                events.notifyAll();
            }
            return null;
        }

        void send(long sessionId, Map<String, ?> message) {
            // Copies the message, which may be an immutable Map.of, then adds sessionId after the
            // caller's keys.
            Map<String, Object> full = new LinkedHashMap<>(message);
            full.put("sessionId", sessionId);
            try {
                // Sends the whole message as one final frame and blocks until the send completes.
                socket.sendText(json.writeValueAsString(full), true).join();
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
        }

        void prompt(long sessionId, String text) {
            send(sessionId, Map.of("type", "prompt", "content", List.of(Map.of("type", "text", "text", text))));
        }

        /** The next event, after those already taken, of this type for this chat. */
        JsonNode next(long sessionId, String type) {
            // A missing sessionId reads as 0, so such events match only session 0.
            return next(event -> event.path("sessionId").asLong() == sessionId && type.equals(event.path("type").asText()),
                    type);
        }

        /**
         * The first match moves position just past it, so unmatched events before it are skipped
         * by later next() calls. With [status busy, message, status idle] and position 0, waiting
         * for idle sets position to 3, and a later next() for message fails.
         */
        JsonNode next(Predicate<JsonNode> match, String what) {
            Instant deadline = Instant.now().plusSeconds(30);
            synchronized (events) {
                while (true) {
                    for (int index = position; index < events.size(); index++) {
                        if (match.test(events.get(index))) {
                            position = index + 1;
                            return events.get(index);
                        }
                    }
                    long left = Duration.between(Instant.now(), deadline).toMillis();
                    // Stops on the 30-second deadline or on any close, listing every event
                    // received so far.
                    if (left <= 0 || closeCode >= 0) {
                        return fail("no " + what + " event; got " + events);
                    }
                    try {
                        // wait releases the lock so onText can append; it returns on a notify or
                        // timeout, and the loop rescans from position.
                        events.wait(left);
                    } catch (InterruptedException ex) {
                        // Restores the interrupt flag before failing.
                        Thread.currentThread().interrupt();
                        return fail("interrupted");
                    }
                }
            }
        }

        /** Every event of this type for this chat received so far. */
        List<JsonNode> all(long sessionId, String type) {
            synchronized (events) {
                // Ignores position: a snapshot under the lock that includes events next() has
                // already returned.
                return events.stream().filter(event -> event.path("sessionId").asLong() == sessionId
                        && type.equals(event.path("type").asText())).toList();
            }
        }

        /** Sends a prompt and waits until the turn is idle again. */
        void turn(long sessionId, String text) {
            prompt(sessionId, text);
            awaitIdle(sessionId);
        }

        void awaitIdle(long sessionId) {
            // Advances the cursor past every earlier event of this chat and of others.
            next(event -> event.path("sessionId").asLong() == sessionId && "status".equals(event.path("type").asText())
                    && "idle".equals(event.path("status").asText()), "idle status");
        }

        /**
         * Returns the close code, or -1 when none came within 10 seconds; 200 ms waits recheck the
         * deadline even without a notify.
         */
        int awaitClose() throws InterruptedException {
            Instant deadline = Instant.now().plusSeconds(10);
            synchronized (events) {
                while (closeCode < 0 && Instant.now().isBefore(deadline)) {
                    events.wait(200);
                }
            }
            return closeCode;
        }

        @Override
        public void close() {
            // Drops the connection at once, with no close handshake.
            socket.abort();
        }
    }
}
