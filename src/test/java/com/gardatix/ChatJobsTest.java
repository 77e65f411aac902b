/*
 * Drives the chat service end to end through REST calls and a per-user chat socket. REST creates,
 * lists and deletes chat sessions and reads their saved history, while the socket sends prompts
 * and control messages (stop, permission presets, question and approval answers) and reads the
 * events each turn emits. The prompts use forms the tests rely on, "write path: text", "ask
 * question | option | option", "run command" and "sleep seconds", and any other text comes back as
 * "You said: ...". Each test makes fresh users and chats, so counts and list positions depend only
 * on that test. Checks on saved history come after the socket is closed or the turn is idle.
 */
package com.gardatix;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;

class ChatJobsTest extends ServiceTestSupport {

    /**
     * Used to write rows directly, producing states the public API offers no way to reach.
     */
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void chatSessionsAreCreatedListedAndDeleted() {
        String owner = token(newUser());
        String viewerId = newUser();
        String project = ok(post("/api/projects", owner, Map.of("name", "Chats"))).path("id").asText();
        ok(post("/api/projects/" + project + "/members", owner, Map.of("userId", viewerId, "role", "VIEWER")));

        // A null body still creates a session and gives it the default title checked below.
        JsonNode plain = ok(post("/api/chat/sessions", owner, null));
        assertThat(plain.path("title").asText()).isEqualTo("新任务");
        assertThat(ok(post("/api/chat/sessions", owner, Map.of("projectId", project))).path("projectId").asText())
                .isEqualTo(project);
        assertThat(ok(post("/api/chat/sessions", owner, Map.of("expertId", "code-review"))).path("expertId").asText())
                .isEqualTo("code-review");
        assertThat(ok(post("/api/chat/sessions", owner, Map.of("modelId", "stub-reasoner"))).path("modelId").asText())
                .isEqualTo("stub-reasoner");
        assertThat(post("/api/chat/sessions", owner, Map.of("expertId", "nobody-here")).status()).isEqualTo(400);
        assertThat(post("/api/chat/sessions", owner, Map.of("modelId", "no-such-model")).status()).isEqualTo(404);
        // The viewer was added to the project with the VIEWER role, and that role cannot open a
        // chat in the project.
        assertThat(post("/api/chat/sessions", token(viewerId), Map.of("projectId", project)).status()).isEqualTo(403);

        assertThat(ok(get("/api/chat/sessions", owner))).hasSize(4);
        long id = plain.path("id").asLong();
        assertThat(ok(get("/api/chat/sessions/" + id + "/messages", owner))).isEmpty();
        // A session owned by someone else answers 404, the same as a missing one.
        assertThat(get("/api/chat/sessions/" + id + "/messages", token(newUser())).status()).isEqualTo(404);
        ok(call(HttpMethod.DELETE, "/api/chat/sessions/" + id, owner, null));
        assertThat(ok(get("/api/chat/sessions", owner))).hasSize(3);
        // After deletion the session's history is gone too, not just its list entry.
        assertThat(get("/api/chat/sessions/" + id + "/messages", owner).status()).isEqualTo(404);
    }

    @Test
    void aPromptStreamsIsSavedWithItsUsageAndNamesTheSession() {
        String token = token(newUser());
        long chat = newChat(token, Map.of());
        try (ChatSocket socket = socket(token)) {
            socket.prompt(chat, "   ");
            assertThat(socket.next(chat, "error").path("message").asText()).isEqualTo("请输入内容");

            socket.turn(chat, "hello there, agent");
            // Deltas may split the reply at any point, so only their joined text is compared.
            String streamed = String.join("", socket.all(chat, "delta").stream().map(d -> d.path("text").asText()).toList());
            assertThat(streamed).isEqualTo("You said: hello there, agent");
            assertThat(socket.all(chat, "usage")).hasSize(1);
            JsonNode usage = socket.all(chat, "usage").get(0).path("usage");
            assertThat(usage.path("totalTokens").asLong()).isPositive();
        }
        JsonNode messages = ok(get("/api/chat/sessions/" + chat + "/messages", token));
        // Two saved messages, the user prompt then the assistant reply. The refused blank prompt
        // saved nothing.
        assertThat(messages).hasSize(2);
        assertThat(messages.get(0).path("content").asText()).isEqualTo("hello there, agent");
        assertThat(messages.get(1).path("content").asText()).isEqualTo("You said: hello there, agent");
        // tokenUsage comes back as JSON text, so the test checks for the key inside the string.
        assertThat(messages.get(1).path("tokenUsage").asText()).contains("\"totalTokens\"");
        assertThat(ok(get("/api/chat/sessions", token)).get(0).path("title").asText()).isEqualTo("hello there, agent");
        JsonNode counted = ok(get("/api/me/usage?days=1", token));
        // One call, not two, because the blank prompt never reached the model.
        assertThat(counted.path("calls").asLong()).isEqualTo(1);
        assertThat(counted.path("tokens").asLong()).isPositive();
    }

    @Test
    void attachmentsGoAsAnImageBlockAndAFilePath() {
        String token = token(newUser());
        long chat = newChat(token, Map.of());
        // A LinkedHashMap keeps upload order, so the response lists the image first and the text
        // file second.
        Map<String, byte[]> uploads = new LinkedHashMap<>();
        // The bytes are eight in total (1 + 3 letters + 4), which the reply later reports as "8
        // bytes".
        uploads.put("pic.png", new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4});
        uploads.put("notes.txt", "some notes".getBytes(StandardCharsets.UTF_8));
        JsonNode stored = ok(post("/api/chat/sessions/" + chat + "/attachments", token, files("files", uploads)));
        assertThat(stored.findValuesAsText("kind")).containsExactly("image", "file");
        String textFile = stored.get(1).path("storedName").asText();

        try (ChatSocket socket = socket(token)) {
            // The stored name "../../secret.txt" points outside the chat's upload folder and is
            // answered with an error instead of a turn.
            socket.send(chat, Map.of("type", "prompt", "content", List.of(),
                    "attachments", List.of(Map.of("name", "x", "kind", "file", "storedName", "../../secret.txt"))));
            assertThat(socket.next(chat, "error").path("message").asText()).isEqualTo("附件不存在");
            // The upload response is sent back unchanged as the attachment list, so the server
            // receives the records it issued itself.
            socket.send(chat, Map.of("type", "prompt", "content", List.of(Map.of("type", "text", "text", "look")),
                    "attachments", json.convertValue(stored, List.class)));
            socket.awaitIdle(chat);
        }
        JsonNode messages = ok(get("/api/chat/sessions/" + chat + "/messages", token));
        // The saved user message is the prompt text followed by a list of the attachment names in
        // upload order.
        assertThat(messages.get(0).path("content").asText()).isEqualTo("look\n\n附件：\n- pic.png\n- notes.txt");
        String reply = messages.get(1).path("content").asText();
        assertThat(reply).contains("[image image/png 8 bytes]");
        // The text file reaches the model as a path under /uploads/<chat>/<storedName>, while the
        // image goes as a block carrying its MIME type and size.
        assertThat(reply).contains("- notes.txt：").contains("/uploads/" + chat + "/" + textFile);
    }

    @Test
    void aWriteLineGivesStepsStoredStepsAndAnArtifact() {
        String token = token(newUser());
        long chat = newChat(token, Map.of());
        try (ChatSocket socket = socket(token)) {
            socket.prompt(chat, "write out/report.md: # Report");
            assertThat(socket.next(chat, "step").path("activity").asText()).isEqualTo("write");
            assertThat(socket.next(chat, "step-result").path("ok").asBoolean()).isTrue();
            JsonNode artifacts = socket.next(chat, "artifacts").path("items");
            assertThat(artifacts.findValuesAsText("relativePath")).containsExactly("out/report.md");
            socket.awaitIdle(chat);
        }
        // workSteps is read from the first saved message and holds JSON text.
        JsonNode steps = ok(get("/api/chat/sessions/" + chat + "/messages", token)).get(0).path("workSteps");
        assertThat(steps.asText()).contains("\"name\":\"write\"").contains("\"ok\":true");
        JsonNode listed = ok(get("/api/tasks/" + chat + "/artifacts", token));
        // The artifact list reports only the file name, while the socket event carried the path
        // relative to the workspace.
        assertThat(listed.findValuesAsText("name")).containsExactly("report.md");
    }

    @Test
    void aQuestionIsAnsweredOrCancelledAndAWrongShapeIsRefused() {
        String token = token(newUser());
        long chat = newChat(token, Map.of());
        try (ChatSocket socket = socket(token)) {
            socket.prompt(chat, "ask Pick a colour | red | blue");
            String requestId = socket.next(chat, "question").path("requestId").asText();
            // Passing "blue" as a string is the wrong shape and produces an error. The same
            // requestId is then still valid for the list form.
            socket.send(chat, Map.of("type", "question-answer", "requestId", requestId,
                    "answers", List.of(Map.of("id", "q1", "selected", "blue"))));
            assertThat(socket.next(chat, "error").path("message").asText()).isEqualTo("回答无效");
            socket.send(chat, Map.of("type", "question-answer", "requestId", requestId,
                    "answers", List.of(Map.of("id", "q1", "selected", List.of("blue")))));
            // question-clear echoes the requestId, which tells the client which prompt to remove.
            assertThat(socket.next(chat, "question-clear").path("requestId").asText()).isEqualTo(requestId);
            socket.awaitIdle(chat);

            socket.prompt(chat, "ask Continue? | yes | no");
            String second = socket.next(chat, "question").path("requestId").asText();
            socket.send(chat, Map.of("type", "question-cancel", "requestId", second));
            socket.awaitIdle(chat);
        }
        JsonNode messages = ok(get("/api/chat/sessions/" + chat + "/messages", token));
        // Index 1 and index 3 are the two assistant replies, since the history alternates user and
        // assistant for two turns.
        assertThat(messages.get(1).path("content").asText()).contains("the user chose blue");
        assertThat(messages.get(3).path("content").asText()).contains("the user declined to answer");
    }

    @Test
    void anApprovalIsAllowedOrRejected() {
        String userId = newUser();
        String token = token(userId);
        long chat = newChat(token, Map.of());
        // Commands run in a per-user directory under the test data folder, where the file checks
        // at the end look.
        Path workspace = Path.of("target/test-data/workspace/users", userId);
        try (ChatSocket socket = socket(token)) {
            socket.prompt(chat, "run echo approved > approved.txt");
            JsonNode approval = socket.next(chat, "approval");
            // The approval detail is the exact command text after "run ".
            assertThat(approval.path("detail").asText()).isEqualTo("echo approved > approved.txt");
            socket.send(chat, Map.of("type", "approval-answer", "requestId", approval.path("requestId").asText(),
                    "outcome", "allowed-once"));
            assertThat(socket.next(chat, "step-result").path("ok").asBoolean()).isTrue();
            socket.awaitIdle(chat);

            socket.prompt(chat, "run echo no > rejected.txt");
            String requestId = socket.next(chat, "approval").path("requestId").asText();
            socket.send(chat, Map.of("type", "approval-answer", "requestId", requestId, "outcome", "maybe"));
            assertThat(socket.next(chat, "error").path("message").asText()).isEqualTo("审批无效");
            socket.send(chat, Map.of("type", "approval-answer", "requestId", requestId, "outcome", "rejected"));
            // A rejected approval shows up as a failed step, not as an error event.
            assertThat(socket.next(chat, "step-result").path("ok").asBoolean()).isFalse();
            socket.awaitIdle(chat);
        }
        assertThat(workspace.resolve("approved.txt")).hasContent("approved");
        assertThat(workspace.resolve("rejected.txt")).doesNotExist();
    }

    @Test
    void stopEndsASleepingTurnAndMarksTheOpenStepInterrupted() {
        String token = token(newUser());
        long chat = newChat(token, Map.of());
        Instant started = Instant.now();
        try (ChatSocket socket = socket(token)) {
            socket.prompt(chat, "sleep 60");
            assertThat(socket.next(chat, "step").path("name").asText()).isEqualTo("sleep");
            socket.send(chat, Map.of("type", "stop"));
            socket.awaitIdle(chat);
        }
        assertThat(Instant.now()).isBefore(started.plusSeconds(30));
        JsonNode steps = ok(get("/api/chat/sessions/" + chat + "/messages", token)).get(0).path("workSteps");
        assertThat(steps.asText()).contains("\"ok\":false").contains("已中断");
    }

    @Test
    void permissionsAreKeptBeforeTheFirstMessageAndSentToTheRuntimeAfterIt() {
        String token = token(newUser());
        long chat = newChat(token, Map.of());
        try (ChatSocket socket = socket(token)) {
            socket.send(chat, Map.of("type", "permission-set", "preset", "read-only"));
            assertThat(socket.next(chat, "permission").path("preset").asText()).isEqualTo("read-only");
            socket.send(chat, Map.of("type", "permission-get"));
            assertThat(socket.next(chat, "permission").path("preset").asText()).isEqualTo("read-only");

            socket.prompt(chat, "write blocked.txt: no");
            assertThat(socket.next(chat, "step-result").path("detail").asText()).contains("read-only");
            socket.awaitIdle(chat);

            socket.send(chat, Map.of("type", "permission-get"));
            assertThat(socket.next(chat, "permission").path("preset").asText()).isEqualTo("read-only");
            socket.send(chat, Map.of("type", "permission-set", "preset", "workspace-write"));
            assertThat(socket.next(chat, "permission").path("preset").asText()).isEqualTo("workspace-write");
            socket.send(chat, Map.of("type", "permission-set", "preset", "everything"));
            assertThat(socket.next(chat, "error").path("message").asText()).isEqualTo("未知的权限预设");
            socket.prompt(chat, "write allowed.txt: yes");
            assertThat(socket.next(chat, "step-result").path("ok").asBoolean()).isTrue();
            socket.awaitIdle(chat);
        }
    }

    @Test
    void aPresetSetAfterAFailedFirstPromptReplacesTheOneStillPending() {
        String token = token(newUser());
        long chat = newChat(token, Map.of());
        try (ChatSocket socket = socket(token)) {
            // A turn in another chat of this user starts the runtime and its stream channel.
            socket.turn(newChat(token, Map.of()), "warm up");
            socket.send(chat, Map.of("type", "permission-set", "preset", "read-only"));
            // The confirmation is read and discarded so the socket's next permission read sees the
            // later change.
            socket.next(chat, "permission");
            // The user message a first prompt saves before the runtime failed to take it.
            jdbcTemplate.update("INSERT INTO chat_message (session_id, role, content, created_at)"
                    + " VALUES (?, 'user', 'lost', '2026-01-01 00:00:00')", chat);
            socket.send(chat, Map.of("type", "permission-set", "preset", "workspace-write"));
            assertThat(socket.next(chat, "permission").path("preset").asText()).isEqualTo("workspace-write");
            socket.prompt(chat, "write kept.txt: yes");
            assertThat(socket.next(chat, "step-result").path("ok").asBoolean()).isTrue();
            socket.awaitIdle(chat);
        }
    }

    @Test
    void aCrashedRuntimeIsBootedOnceAndTheNextTurnRunsToItsEnd() throws Exception {
        String userId = newUser();
        String token = token(userId);
        long chat = newChat(token, Map.of());
        try (ChatSocket socket = socket(token)) {
            socket.turn(chat, "warm up");
            ProcessHandle runtime = ProcessHandle.current().descendants()
                    .filter(process -> process.info().commandLine().orElse("").contains(userId)).findFirst().orElseThrow();
            runtime.destroyForcibly();
            runtime.onExit().join();
            // Gives the service a moment to notice the exit before the next prompt arrives.
            Thread.sleep(500);
            socket.prompt(chat, "sleep 7");
            assertThat(socket.next(chat, "step-result").path("ok").asBoolean()).isTrue();
            socket.awaitIdle(chat);
        }
    }

    @Test
    void anExpertSessionReplyIsLedByTheExpertName() {
        String token = token(newUser());
        long chat = newChat(token, Map.of("expertId", "code-review"));
        try (ChatSocket socket = socket(token)) {
            socket.turn(chat, "review this");
        }
        assertThat(ok(get("/api/chat/sessions/" + chat + "/messages", token)).get(1).path("content").asText())
                .startsWith("Code Reviewer\nYou said: review this");
    }

    @Test
    void aReloadDuringATurnEndsItWithAnErrorAndTheNextPromptWorks() {
        String token = token(newUser());
        long chat = newChat(token, Map.of());
        try (ChatSocket socket = socket(token)) {
            socket.prompt(chat, "sleep 60");
            socket.next(chat, "step");
            assertThat(ok(get("/api/health", null)).path("runtime").asText()).isEqualTo("RUNNING");
            HttpHeaders headers = new HttpHeaders();
            headers.set("X-Internal-Token", INTERNAL_TOKEN);
            // The reload endpoint needs the internal token header, so it is called through
            // rest.exchange.
            rest.exchange("/internal/runtime/reload", HttpMethod.POST, new HttpEntity<>(headers),
                    String.class);
            assertThat(socket.next(chat, "error").path("message").asText()).isEqualTo("对话服务已断开");
            assertThat(ok(get("/api/health", null)).path("runtime").asText()).isEqualTo("IDLE");

            socket.turn(chat, "still there?");
        }
        JsonNode messages = ok(get("/api/chat/sessions/" + chat + "/messages", token));
        assertThat(messages.get(messages.size() - 1).path("content").asText()).isEqualTo("You said: still there?");
    }

    @Test
    void automationsRunAsChatTasksByHandAndOnSchedule() throws Exception {
        String token = token(newUser());
        String manual = ok(post("/api/automations", token, Map.of(
                "name", "digest", "triggerType", "MANUAL", "prompt", "summarise the day", "risk", "LOW"))).path("id").asText();
        JsonNode run = ok(post("/api/automations/" + manual + "/run", token, null));
        assertThat(run.path("status").asText()).isEqualTo("QUEUED");
        assertThat(awaitReply(token, run.path("taskId").asLong())).isEqualTo("You said: summarise the day");

        String risky = ok(post("/api/automations", token, Map.of(
                "name", "risky", "triggerType", "MANUAL", "prompt", "clean up", "risk", "HIGH"))).path("id").asText();
        assertThat(post("/api/automations/" + risky + "/run", token, null).status()).isEqualTo(409);
        assertThat(ok(post("/api/automations/" + risky + "/run", token, Map.of("confirmed", true)))
                .path("status").asText()).isEqualTo("QUEUED");

        String scheduled = ok(post("/api/automations", token, Map.of("name", "tick", "triggerType", "SCHEDULE",
                "schedule", "EVERY_5_MINUTES", "prompt", "scheduled hello", "risk", "LOW"))).path("id").asText();
        // Moves next_run_at into the past, so the scheduler sees the automation as due at its next
        // check instead of five minutes later.
        jdbcTemplate.update("UPDATE automation SET next_run_at = '2000-01-01 00:00:00' WHERE id = ?", scheduled);
        Instant deadline = Instant.now().plusSeconds(75);
        JsonNode runs = ok(get("/api/automations/" + scheduled + "/runs", token)).path("items");
        // Polls once a second until a run appears or the 75-second deadline passes. An empty list
        // at the deadline then fails hasSize(1).
        while (runs.isEmpty() && Instant.now().isBefore(deadline)) {
            Thread.sleep(1000);
            runs = ok(get("/api/automations/" + scheduled + "/runs", token)).path("items");
        }
        assertThat(runs).hasSize(1);
        assertThat(awaitReply(token, runs.get(0).path("taskId").asLong())).isEqualTo("You said: scheduled hello");
        // Disabling the automation stops further scheduled runs after the test ends.
        ok(post("/api/automations/" + scheduled + "/toggle", token, Map.of("enabled", false)));
    }

    @Test
    void pendingQuestionsAndApprovalsAreSentAgainOnReconnect() {
        String token = token(newUser());
        long asking = newChat(token, Map.of());
        long running = newChat(token, Map.of());
        String question;
        String approval;
        try (ChatSocket socket = socket(token)) {
            socket.prompt(asking, "ask Ready? | yes | no");
            question = socket.next(asking, "question").path("requestId").asText();
            socket.prompt(running, "run echo later");
            approval = socket.next(running, "approval").path("requestId").asText();
        }
        try (ChatSocket again = socket(token)) {
            assertThat(again.next(asking, "question").path("requestId").asText()).isEqualTo(question);
            assertThat(again.next(running, "approval").path("requestId").asText()).isEqualTo(approval);
            again.send(asking, Map.of("type", "question-cancel", "requestId", question));
            again.send(running, Map.of("type", "approval-answer", "requestId", approval, "outcome", "rejected"));
            again.awaitIdle(asking);
            again.awaitIdle(running);
        }
    }

    @Test
    void oneTurnAtATimeOwnChatsOnlyAndABadTokenIsTurnedAway() throws Exception {
        String token = token(newUser());
        long chat = newChat(token, Map.of());
        try (ChatSocket socket = socket(token)) {
            socket.prompt(chat, "sleep 60");
            socket.next(chat, "step");
            socket.prompt(chat, "and another");
            assertThat(socket.next(chat, "error").path("message").asText()).isEqualTo("上一轮对话尚未结束");
            socket.send(chat, Map.of("type", "stop"));
            socket.awaitIdle(chat);
        }
        try (ChatSocket stranger = socket(token(newUser()))) {
            stranger.prompt(chat, "hijack");
            assertThat(stranger.next(chat, "error").path("message").asText()).isEqualTo("任务不存在");
        }
        try (ChatSocket refused = socket("not-a-token")) {
            assertThat(refused.awaitClose()).isEqualTo(1008);
        }
    }

    /**
     * Polls the history every 300 ms for up to 30 seconds. Once at least two messages exist it
     * returns the second, the assistant reply, and it returns null on timeout so the caller's
     * equality check fails.
     */
    private String awaitReply(String token, long chat) throws InterruptedException {
        Instant deadline = Instant.now().plusSeconds(30);
        while (Instant.now().isBefore(deadline)) {
            JsonNode messages = ok(get("/api/chat/sessions/" + chat + "/messages", token));
            if (messages.size() >= 2) {
                return messages.get(1).path("content").asText();
            }
            Thread.sleep(300);
        }
        return null;
    }
}
