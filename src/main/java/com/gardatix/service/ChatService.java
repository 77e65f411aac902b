/*
 * Manages chat tasks and runs each prompt as a turn. prompt checks the request, saves the user
 * message, registers a ChatTurn under the task's dsh session id and hands the prompt to
 * DshRuntime. From then on, the runtime's callbacks find the turn by that id and feed it tool
 * calls, text deltas, assistant messages, usage, questions and approvals. A turn ends through
 * finish, which runs once dsh reports idle and the prompt call has returned, or after a failed
 * prompt, a delete or a lost process. finish saves and publishes what the turn gathered and tells
 * the user the task is idle. Most callbacks for a chat with no turn are ignored.
 */
package com.gardatix.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.gardatix.account.AccountClient;
import com.gardatix.account.ModelRoute;
import com.gardatix.config.AppFeatures;
import com.gardatix.dto.ArtifactVO;
import com.gardatix.dto.ChatAttachmentVO;
import com.gardatix.dto.ChatMessageVO;
import com.gardatix.dto.ChatSessionVO;
import com.gardatix.entity.ChatMessage;
import com.gardatix.entity.ChatSession;
import com.gardatix.harness.DshRuntime;
import com.gardatix.harness.WorkspaceLayout;
import com.gardatix.mapper.ChatMessageMapper;
import com.gardatix.mapper.ChatSessionMapper;
import com.gardatix.platform.common.BusinessException;
import com.gardatix.project.ProjectService;

import jakarta.annotation.PostConstruct;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Chat tasks and their turns. It is the runtime's listener: what dsh reports for a turn is
 * recorded, saved and sent to the task's user.
 */
@Service
public class ChatService implements DshRuntime.Listener {
    private static final Logger log = LoggerFactory.getLogger(ChatService.class);
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String DEFAULT_TITLE = "新任务";
    private static final int TITLE_LIMIT = 40;

    private final ChatSessionMapper sessionMapper;
    private final ChatMessageMapper messageMapper;
    private final ChatSessionAccess sessionAccess;
    private final ChatDshSessionGateway dshGateway;
    private final ChatAttachmentService attachmentService;
    private final ChatPromptComposer promptComposer;
    private final ChatEventPublisher eventPublisher;
    private final ChatTurnWriter turnWriter;
    private final ChatTurnStopper turnStopper;
    private final ChatPermissionService permissionService;
    private final PendingQuestionService questionService;
    private final PendingApprovalService approvalService;
    private final ArtifactService artifactService;
    private final ProjectService projectService;
    private final ExpertCatalog expertCatalog;
    private final AppFeatures features;
    private final AccountClient accountClient;
    private final WorkspaceLayout workspaceLayout;
    private final DshRuntime dshRuntime;
    private final ObjectMapper objectMapper;
    /** Turns in flight, by dsh session id: one per chat at a time. */
    private final Map<String, ChatTurn> turns = new ConcurrentHashMap<>();

    public ChatService(ChatSessionMapper sessionMapper, ChatMessageMapper messageMapper,
                       ChatSessionAccess sessionAccess, ChatDshSessionGateway dshGateway,
                       ChatAttachmentService attachmentService, ChatPromptComposer promptComposer,
                       ChatEventPublisher eventPublisher, ChatTurnWriter turnWriter, ChatTurnStopper turnStopper,
                       ChatPermissionService permissionService, PendingQuestionService questionService,
                       PendingApprovalService approvalService, ArtifactService artifactService,
                       ProjectService projectService, ExpertCatalog expertCatalog, AppFeatures features,
                       AccountClient accountClient, WorkspaceLayout workspaceLayout, DshRuntime dshRuntime,
                       ObjectMapper objectMapper) {
        this.sessionMapper = sessionMapper;
        this.messageMapper = messageMapper;
        this.sessionAccess = sessionAccess;
        this.dshGateway = dshGateway;
        this.attachmentService = attachmentService;
        this.promptComposer = promptComposer;
        this.eventPublisher = eventPublisher;
        this.turnWriter = turnWriter;
        this.turnStopper = turnStopper;
        this.permissionService = permissionService;
        this.questionService = questionService;
        this.approvalService = approvalService;
        this.artifactService = artifactService;
        this.projectService = projectService;
        this.expertCatalog = expertCatalog;
        this.features = features;
        this.accountClient = accountClient;
        this.workspaceLayout = workspaceLayout;
        this.dshRuntime = dshRuntime;
        this.objectMapper = objectMapper;
    }

    @PostConstruct
    void listen() {
        // Registers this service with the runtime once the bean is built; without this, dsh
        // reports reach no turn.
        dshRuntime.setListener(this);
    }

    // ---- sessions ----

    public List<ChatSessionVO> list(String userId) {
        return sessionMapper.findByUserId(userId).stream().map(ChatService::toVO).toList();
    }

    public ChatSessionVO create(String userId, String projectId, String expertId, String modelId) {
        // Blank ids count as absent, and other ids are stripped before use, so " p1 " is treated
        // as "p1".
        String project = blankToNull(projectId);
        if (project != null) {
            // The project service's answer replaces the given id, so the stored project id is the
            // one it returns.
            project = projectService.requireCanCreateTask(userId, project);
        }
        String expert = blankToNull(expertId);
        if (expert != null) {
            // An expert is accepted only when the EXPERTS feature is on and the catalog knows it;
            // with no expert, the feature is not checked.
            features.require(AppFeatures.Feature.EXPERTS);
            if (!expertCatalog.exists(expert)) {
                throw new BusinessException(400, "专家不存在");
            }
        }
        String model = blankToNull(modelId);
        if (model != null) {
            // Stores the id the account service resolves, which may differ from the one asked for.
            model = accountClient.resolveModel(userId, model).id();
        }
        String now = now();
        ChatSession session = new ChatSession();
        session.setUserId(userId);
        session.setTitle(DEFAULT_TITLE);
        session.setWorkspace(workspaceLayout.forUser(userId).toString());
        // A new random dsh session id for each task; it keys the turns map and names the dsh
        // session that is later resumed.
        session.setDshSessionId(UUID.randomUUID().toString());
        session.setExpertId(expert);
        session.setModelId(model);
        session.setProjectId(project);
        session.setCreatedAt(now);
        session.setUpdatedAt(now);
        sessionMapper.insert(session);
        return toVO(session);
    }

    public List<ChatMessageVO> messages(String userId, Long sessionId) {
        // Ownership is checked through requireOwned before any message is read.
        sessionAccess.requireOwned(userId, sessionId);
        return messageMapper.findBySessionId(sessionId).stream()
                .map(message -> new ChatMessageVO(message.getId(), message.getRole(), message.getContent(),
                        message.getCreatedAt(), message.getWorkSteps(), message.getTokenUsage()))
                .toList();
    }

    public List<ChatAttachmentVO> storeAttachments(String userId, Long sessionId, List<MultipartFile> files) {
        return attachmentService.store(sessionAccess.requireOwned(userId, sessionId), files);
    }

    public void delete(String userId, Long sessionId) {
        ChatSession session = sessionAccess.requireOwned(userId, sessionId);
        String dshSessionId = session.getDshSessionId();
        ChatTurn turn = turns.get(dshSessionId);
        // A turn still running is stopped and finished first, so its buffered output is saved and
        // its idle status sent before the rows are deleted.
        if (turn != null) {
            turnStopper.stop(turn, dshSessionId);
            finish(dshSessionId, turn);
        }
        // Then the per-chat state and rows go: the permission preset by chat id, pending questions
        // and approvals by dsh session id, then artifacts, messages and finally the session row.
        permissionService.clear(sessionId);
        questionService.clear(dshSessionId);
        approvalService.clear(dshSessionId);
        artifactService.deleteByTaskId(sessionId);
        messageMapper.deleteBySessionId(sessionId);
        sessionMapper.deleteById(sessionId);
    }

    // ---- turns ----

    /**
     * Saves the user message and hands the prompt to dsh; the turn then runs on, driven by what
     * dsh reports. A failure before dsh took the prompt ends the turn and is thrown.
     */
    public void prompt(String userId, Long sessionId, String text, List<ChatAttachmentVO> attachments) {
        ChatSession session = sessionAccess.requireOwned(userId, sessionId);
        // A null text counts as empty, and attachments alone are enough for a prompt.
        String body = text == null ? "" : text;
        // Attachments are checked before the busy check, so a bad one is refused with 400 even
        // when text is present.
        List<ChatAttachmentService.PreparedAttachment> prepared = attachmentService.prepare(session, attachments);
        if (body.isBlank() && prepared.isEmpty()) {
            throw new BusinessException(400, "请输入内容");
        }
        String dshSessionId = session.getDshSessionId();
        // A quick refusal before the model is resolved; the putIfAbsent below is the real guard
        // when two prompts race.
        if (turns.containsKey(dshSessionId)) {
            throw new BusinessException(409, "上一轮对话尚未结束");
        }
        ModelRoute model = dshGateway.resolveModel(userId, session);
        Path workspace = workspaceLayout.forSession(session.getWorkspace());
        // The artifact snapshot is taken before the prompt runs, so that finish can compare the
        // workspace against it.
        ChatTurn turn = new ChatTurn(sessionId, userId, workspace.toString(), model.id(),
                artifactService.snapshot(workspace),
                new TurnUsageRecorder(sessionId, userId, objectMapper, messageMapper, eventPublisher),
                new ChatStepRecorder(sessionId, userId, objectMapper, messageMapper, eventPublisher));
        // Only one caller can install a turn for this dsh session; any other gets the same 409.
        if (turns.putIfAbsent(dshSessionId, turn) != null) {
            throw new BusinessException(409, "上一轮对话尚未结束");
        }
        try {
            // Counted before the insert, so the first prompt of a task sets its title and later
            // prompts only touch updatedAt.
            boolean first = messageMapper.countBySessionId(sessionId) == 0;
            ChatMessage message = new ChatMessage();
            message.setSessionId(sessionId);
            message.setRole("user");
            message.setContent(promptComposer.displayOf(body, prepared));
            message.setCreatedAt(now());
            messageMapper.insert(message);
            if (first) {
                sessionMapper.updateTitle(sessionId, titleOf(message.getContent()), message.getCreatedAt());
            } else {
                sessionMapper.touch(sessionId, message.getCreatedAt());
            }
            // Passes the saved message's id to the step recorder, so the turn's steps are tied to
            // this prompt.
            turn.steps.bindUserMessage(message.getId());
            // Runs in this order: make the process ready, resume the dsh session, apply the
            // permission preset, then send the prompt.
            dshGateway.ensureReady(turn.workspace, model);
            dshGateway.open(turn.workspace, model.id(), dshSessionId);
            permissionService.applyDesired(turn.workspace, model.id(), session);
            dshRuntime.prompt(turn.workspace, model.id(), dshSessionId, promptComposer.contentBlocks(body, prepared));
        } catch (RuntimeException ex) {
            // Any failure here removes the turn so the chat can take another prompt; a
            // non-business error becomes a 503 carrying its message.
            finish(dshSessionId, turn);
            throw ex instanceof BusinessException business ? business : new BusinessException(503, ex.getMessage());
        }
        boolean idle;
        // dsh may report idle before prompt returns; both flags are set under the turn's lock, so
        // whichever side comes second calls finish.
        synchronized (turn) {
            turn.promptReturned = true;
            idle = turn.pendingIdle;
        }
        if (idle) {
            finish(dshSessionId, turn);
        }
    }

    public void stop(String userId, Long sessionId) {
        ChatSession session = sessionAccess.requireOwned(userId, sessionId);
        ChatTurn turn = turns.get(session.getDshSessionId());
        if (turn == null) {
            throw new BusinessException(409, "当前没有进行中的对话");
        }
        // This does not end the turn itself; finish still runs only from the idle report or
        // another ending path.
        turnStopper.stop(turn, session.getDshSessionId());
    }

    /** Ends a turn once: what it holds is saved and sent, and the user sees it idle. */
    private void finish(String dshSessionId, ChatTurn turn) {
        // remove(key, turn) succeeds only for the caller that still finds this very turn, so a
        // second finish does nothing and a newer turn of the same chat is never removed.
        if (!turns.remove(dshSessionId, turn)) {
            return;
        }
        try {
            // Calls run in this order: the step recorder is interrupted, the writer flushes the
            // turn, usage is captured and then published, and the workspace is compared to the
            // snapshot, with the result sent as an artifacts event.
            turn.steps.interrupt();
            turnWriter.flush(turn);
            turn.usage.capture();
            turn.usage.publish();
            List<ArtifactVO> artifacts = artifactService.captureTurn(
                    turn.chatSessionId, Path.of(turn.workspace), turn.artifactBaseline);
            Map<String, Object> event = eventPublisher.event("artifacts", turn.chatSessionId, null);
            event.put("items", artifacts);
            eventPublisher.publish(turn.userId, event);
        } catch (RuntimeException ex) {
            // A failure while saving is only logged, so the finally block below still runs.
            log.warn("结束对话轮次失败: {}", ex.getMessage());
        } finally {
            // Runs even after a failure: pending questions and approvals are cleared and the user
            // is told the chat is idle.
            questionService.clear(dshSessionId);
            approvalService.clear(dshSessionId);
            eventPublisher.publish(turn.userId, status(turn.chatSessionId, "idle"));
        }
    }

    private void fail(String dshSessionId, ChatTurn turn, String message) {
        // Only the current turn is failed; if it has already ended, no error event is sent.
        if (turns.get(dshSessionId) != turn) {
            return;
        }
        finish(dshSessionId, turn);
        // Sent after the idle status, so the client sees the error last.
        eventPublisher.publish(turn.userId, eventPublisher.event("error", turn.chatSessionId, message));
    }

    // ---- what dsh reports ----

    @Override
    public void onNotification(JsonNode message) {
        String method = message.path("method").asText("");
        JsonNode params = message.path("params");
        // The dsh session id in params selects the turn, and reports for chats without a turn are
        // dropped.
        String dshSessionId = params.path("sessionId").asText("");
        ChatTurn turn = turns.get(dshSessionId);
        if (turn == null) {
            return;
        }
        if ("session.status".equals(method)) {
            // Only these two methods are handled; all others are ignored.
            onStatus(dshSessionId, turn, params.path("status").asText(""));
        } else if ("session.event".equals(method)) {
            onEvent(turn, params.path("type").asText(""), params.path("data"));
        }
    }

    private void onStatus(String dshSessionId, ChatTurn turn, String status) {
        if ("running".equals(status)) {
            boolean deliver;
            synchronized (turn) {
                turn.sawRunning = true;
                // If stopRequested is set and no stop has been sent yet, this report sends it, and
                // stopSent prevents a repeat on later running reports.
                deliver = turn.stopRequested && !turn.stopSent;
                turn.stopSent |= deliver;
            }
            eventPublisher.publish(turn.userId, status(turn.chatSessionId, "running"));
            if (deliver) {
                turnStopper.deliver(turn, dshSessionId);
            }
        } else if ("idle".equals(status)) {
            boolean returned;
            synchronized (turn) {
                // If prompt has not returned yet, only pendingIdle is set, and prompt calls finish
                // when it does return.
                turn.pendingIdle = true;
                returned = turn.promptReturned;
            }
            if (returned) {
                finish(dshSessionId, turn);
            }
        }
    }

    private void onEvent(ChatTurn turn, String type, JsonNode data) {
        // Every event is offered to the usage recorder first, whatever its type.
        turn.usage.observe(type, data);
        if ("tool/call".equals(type)) {
            turn.steps.recordCall(data);
        } else if ("tool/result".equals(type)) {
            turn.steps.recordResult(data);
        } else if ("assistant/message".equals(type)) {
            // Assistant text is taken from data.message.content and saved through turnWriter.
            turnWriter.saveAssistant(turn, textOf(data.path("message").path("content")));
        }
    }

    @Override
    public void onStream(JsonNode message) {
        // Only "delta" stream messages are used, and empty text is dropped.
        if (!"delta".equals(message.path("type").asText())) {
            return;
        }
        ChatTurn turn = turns.get(message.path("sessionId").asText(""));
        String text = message.path("text").asText("");
        if (turn == null || text.isEmpty()) {
            return;
        }
        synchronized (turn) {
            // The text is kept in the turn's buffer and marked as streamed before it is sent as a
            // delta event.
            turn.pending.append(text);
            turn.streamedToUi = true;
        }
        Map<String, Object> event = eventPublisher.event("delta", turn.chatSessionId, null);
        event.put("text", text);
        eventPublisher.publish(turn.userId, event);
    }

    /** Questions and approvals come during a turn, which knows its chat, user, workspace and model. */
    @Override
    public void onQuestion(JsonNode message) {
        ChatTurn turn = turns.get(message.path("sessionId").asText(""));
        if (turn != null) {
            questionService.onQuestion(message, turn.chatSessionId, turn.userId, turn.workspace, turn.modelId);
        }
    }

    @Override
    public void onApproval(JsonNode message) {
        ChatTurn turn = turns.get(message.path("sessionId").asText(""));
        if (turn != null) {
            approvalService.onApproval(message, turn.chatSessionId, turn.userId, turn.workspace, turn.modelId);
        }
    }

    @Override
    public void onApprovalClear(JsonNode message) {
        // Passed on without a turn lookup, so these arrive even when no turn is running.
        approvalService.onApprovalClear(message);
    }

    @Override
    public void onPermission(JsonNode message) {
        permissionService.onPermission(message);
    }

    @Override
    public void onPermissionError(JsonNode message) {
        permissionService.onPermissionError(message);
    }

    @Override
    public String expertIdForSession(String dshSessionId) {
        ChatSession session = sessionAccess.findByDshSessionId(dshSessionId);
        // Returns "" rather than null when the chat is unknown or has no expert.
        return session == null || session.getExpertId() == null ? "" : session.getExpertId();
    }

    @Override
    public void onDisconnected(String processKey) {
        for (Map.Entry<String, ChatTurn> entry : turns.entrySet()) {
            ChatTurn turn = entry.getValue();
            // Fails every running turn whose workspace and model belong to the lost process, each
            // with an error event after its idle status.
            if (DshRuntime.belongsTo(processKey, turn.workspace, turn.modelId)) {
                fail(entry.getKey(), turn, "对话服务已断开");
            }
        }
    }

    // ---- helpers ----

    private Map<String, Object> status(long sessionId, String status) {
        Map<String, Object> event = eventPublisher.event("status", sessionId, null);
        event.put("status", status);
        return event;
    }

    /** Message content is either plain text or a list of parts, of which the text parts count. */
    private String textOf(JsonNode content) {
        if (content.isTextual()) {
            return content.asText();
        }
        return promptComposer.textOf(content);
    }

    private static String titleOf(String content) {
        // Takes the first non-empty line, so "\n  Fix login bug\nmore" gives "Fix login bug".
        String line = content.strip().lines().findFirst().orElse("").strip();
        if (line.isEmpty()) {
            return DEFAULT_TITLE;
        }
        // A 50-character line becomes its first 40 characters plus "…"; length counts UTF-16
        // units.
        return line.length() > TITLE_LIMIT ? line.substring(0, TITLE_LIMIT) + "…" : line;
    }

    private static ChatSessionVO toVO(ChatSession session) {
        return new ChatSessionVO(session.getId(), session.getTitle(), session.getCreatedAt(), session.getUpdatedAt(),
                session.getExpertId(), session.getModelId(), session.getProjectId());
    }

    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value.strip();
    }

    private static String now() {
        return LocalDateTime.now().format(FORMATTER);
    }
}
