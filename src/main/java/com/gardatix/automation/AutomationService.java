/*
 * Stores user-defined automations, each a prompt with a manual or scheduled trigger and a risk
 * level, and runs them by opening a new chat session and submitting the prompt through
 * ChatService. Public methods first check the automations feature flag, and reads and writes by id
 * go through find, which matches on owner. Each run is logged in automation_run, moving from
 * RUNNING to QUEUED or FAILED. A scheduled sweep selects due automations, claims each one by
 * advancing next_run_at with a conditional update, then executes it. Timestamps are stored as
 * local-time text in one fixed format, so comparing them as text matches time order.
 */
package com.gardatix.automation;

import com.gardatix.config.AppFeatures;
import com.gardatix.dto.ChatSessionVO;
import com.gardatix.platform.common.BusinessException;
import com.gardatix.service.ChatService;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AutomationService {
    private static final Logger log = LoggerFactory.getLogger(AutomationService.class);
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Only 5, 10, 15, 30 or 60 minutes are accepted, e.g. EVERY_15_MINUTES.
     */
    private static final Pattern INTERVAL = Pattern.compile("^EVERY_(5|10|15|30|60)_MINUTES$");
    /**
     * Requires two-digit hours 00–23 and minutes 00–59, e.g. DAILY_09:30; DAILY_9:30 or
     * DAILY_24:00 fail.
     */
    private static final Pattern DAILY = Pattern.compile("^DAILY_([01][0-9]|2[0-3]):([0-5][0-9])$");

    private final JdbcTemplate jdbcTemplate;
    private final AppFeatures features;
    private final ChatService chatService;

    public AutomationService(JdbcTemplate jdbcTemplate, AppFeatures features, ChatService chatService) {
        this.jdbcTemplate = jdbcTemplate;
        this.features = features;
        this.chatService = chatService;
    }

    public List<AutomationApi.Automation> list(String userId) {
        features.require(AppFeatures.Feature.AUTOMATIONS);
        return jdbcTemplate.query("""
                SELECT a.*,
                       (SELECT r.status FROM automation_run r
                        WHERE r.automation_id = a.id ORDER BY r.created_at DESC LIMIT 1) AS last_run_status
                FROM automation a
                WHERE a.owner_id = ?
                ORDER BY a.updated_at DESC, a.id DESC
                """, automationMapper(), userId);
    }

    @Transactional
    public AutomationApi.Automation create(String userId, AutomationApi.CreateAutomationRequest request) {
        features.require(AppFeatures.Feature.AUTOMATIONS);
        String trigger = request.triggerType().strip().toUpperCase(Locale.ROOT);
        String risk = request.risk().strip().toUpperCase(Locale.ROOT);
        String schedule = optional(request.schedule());
        String nextRunAt = null;
        // HIGH risk is rejected for schedules because the sweep skips HIGH automations and runs
        // them unconfirmed, so such an automation could never fire.
        if ("SCHEDULE".equals(trigger)) {
            if (schedule == null) {
                throw new BusinessException(400, "计划触发必须填写运行周期");
            }
            if ("HIGH".equals(risk)) {
                throw new BusinessException(400, "高风险自动化仅支持手动确认后运行");
            }
            // nextRun also validates the schedule format, so a bad value throws 400 before
            // anything is inserted.
            nextRunAt = nextRun(schedule, LocalDateTime.now());
        } else {
            // A manual automation keeps no schedule and a null next_run_at, so the sweep query
            // never selects it.
            schedule = null;
        }
        String id = UUID.randomUUID().toString();
        String now = now();
        jdbcTemplate.update("""
                INSERT INTO automation (
                    id, owner_id, name, description, trigger_type, schedule, prompt, risk,
                    enabled, next_run_at, created_at, updated_at
                ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """, id, userId, request.name().strip(), optional(request.description()), trigger, schedule,
                request.prompt().strip(), risk, request.enabled() == null || request.enabled() ? 1 : 0,
                nextRunAt, now, now);
        // Re-reads the inserted row so the caller gets the stored, normalized values.
        return find(userId, id);
    }

    @Transactional
    public AutomationApi.Automation toggle(String userId, String id, boolean enabled) {
        features.require(AppFeatures.Feature.AUTOMATIONS);
        AutomationApi.Automation automation = requireOwned(userId, id);
        // Enabling a scheduled automation restarts its timer from now; disabling, or any manual
        // automation, clears next_run_at so the sweep ignores it.
        String next = enabled && "SCHEDULE".equals(automation.triggerType())
                ? nextRun(automation.schedule(), LocalDateTime.now()) : null;
        jdbcTemplate.update(
                "UPDATE automation SET enabled = ?, next_run_at = ?, updated_at = ? WHERE id = ?",
                enabled ? 1 : 0, next, now(), id);
        return find(userId, id);
    }

    @Transactional
    public AutomationApi.AutomationRun run(String userId, String id, Boolean confirmed) {
        features.require(AppFeatures.Feature.AUTOMATIONS);
        AutomationApi.Automation automation = requireOwned(userId, id);
        if (!automation.enabled()) {
            throw new BusinessException(409, "自动化已停用");
        }
        // HIGH risk needs an explicit TRUE; the confirmation is also recorded on the run row.
        if ("HIGH".equals(automation.risk()) && !Boolean.TRUE.equals(confirmed)) {
            throw new BusinessException(409, "高风险自动化需要二次确认后运行");
        }
        return execute(automation, userId, Boolean.TRUE.equals(confirmed), "手动触发");
    }

    public List<AutomationApi.AutomationRun> runs(String userId, String id) {
        features.require(AppFeatures.Feature.AUTOMATIONS);
        requireOwned(userId, id);
        return jdbcTemplate.query("""
                SELECT id, automation_id, status, risk, confirmed, task_id, message,
                       created_at, started_at, finished_at
                FROM automation_run WHERE automation_id = ?
                ORDER BY created_at DESC, id DESC LIMIT 100
                """, runMapper(), id);
    }

    /**
     * fixedDelay starts each sweep 30 s after the previous one finishes; the first sweep comes 15
     * s after startup.
     */
    @Scheduled(fixedDelay = 30_000, initialDelay = 15_000)
    @Transactional
    public void runDueAutomations() {
        if (!features.automations()) {
            return;
        }
        String now = now();
        // At most 20 automations are processed per sweep, earliest due first; any others stay due
        // and are picked up by later sweeps. NULL AS last_run_status supplies the column that
        // automationMapper reads.
        List<AutomationApi.Automation> due = jdbcTemplate.query("""
                SELECT a.*, NULL AS last_run_status FROM automation a
                WHERE a.enabled = 1 AND a.trigger_type = 'SCHEDULE'
                  AND a.risk <> 'HIGH' AND a.next_run_at IS NOT NULL AND a.next_run_at <= ?
                ORDER BY a.next_run_at
                LIMIT 20
                """, automationMapper(), now);
        for (AutomationApi.Automation automation : due) {
            // The next time is counted from the sweep moment, not from the missed due time, so
            // intervals missed during downtime are not replayed.
            String next = nextRun(automation.schedule(), LocalDateTime.now());
            // The claim succeeds only if next_run_at is still due; if another sweep already
            // advanced it, zero rows change and the automation is skipped, preventing a double
            // run.
            int claimed = jdbcTemplate.update("""
                    UPDATE automation SET next_run_at = ?, updated_at = ?
                    WHERE id = ? AND next_run_at <= ?
                    """, next, now, automation.id(), now);
            if (claimed != 1) {
                continue;
            }
            try {
                // The owner is looked up by id because the Automation record carries no owner
                // field. Scheduled runs are recorded as unconfirmed.
                execute(automation, owner(automation.id()), false, "计划触发");
            } catch (RuntimeException ex) {
                log.warn("自动计划 {} 执行失败: {}", automation.id(), ex.getMessage());
            }
        }
    }

    private AutomationApi.AutomationRun execute(AutomationApi.Automation automation, String userId,
                                                boolean confirmed, String source) {
        String runId = UUID.randomUUID().toString();
        String startedAt = now();
        // The RUNNING row is written before any chat work, so a failure later can still be
        // recorded against this run id.
        jdbcTemplate.update("""
                INSERT INTO automation_run (
                    id, automation_id, requested_by, status, risk, confirmed, message, created_at, started_at
                ) VALUES (?, ?, ?, 'RUNNING', ?, ?, ?, ?, ?)
                """, runId, automation.id(), userId, automation.risk(), confirmed ? 1 : 0, source, startedAt, startedAt);
        // taskId stays null until the session exists; if the prompt fails after creation, the
        // FAILED row still links the created session.
        Long taskId = null;
        try {
            ChatSessionVO session = chatService.create(userId, null, null, null);
            taskId = session.id();
            chatService.prompt(userId, taskId, automation.prompt(), List.of());
            // QUEUED means the prompt was submitted, not completed; finished_at marks submission
            // time.
            jdbcTemplate.update("""
                    UPDATE automation_run SET status = 'QUEUED', task_id = ?, message = ?,
                    finished_at = ? WHERE id = ?
                    """, taskId, "已创建任务，等待执行结果", now(), runId);
            jdbcTemplate.update("UPDATE automation SET last_run_at = ?, updated_at = ? WHERE id = ?",
                    startedAt, startedAt, automation.id());
        } catch (RuntimeException ex) {
            jdbcTemplate.update("""
                    UPDATE automation_run SET status = 'FAILED', task_id = ?, message = ?, finished_at = ?
                    WHERE id = ?
                    """, taskId, safeMessage(ex), now(), runId);
        }
        return runRecord(runId);
    }

    /**
     * Returns "" when the automation row no longer exists.
     */
    private String owner(String automationId) {
        return jdbcTemplate.query("SELECT owner_id FROM automation WHERE id = ?",
                (rs, row) -> rs.getString(1), automationId).stream().findFirst().orElse("");
    }

    private AutomationApi.AutomationRun runRecord(String runId) {
        return jdbcTemplate.query("""
                SELECT id, automation_id, status, risk, confirmed, task_id, message,
                       created_at, started_at, finished_at
                FROM automation_run WHERE id = ?
                """, runMapper(), runId).stream().findFirst()
                .orElseThrow(() -> new BusinessException(404, "运行记录不存在"));
    }

    /**
     * A missing row and one owned by someone else both yield the same 404.
     */
    private AutomationApi.Automation find(String userId, String id) {
        List<AutomationApi.Automation> rows = jdbcTemplate.query("""
                SELECT a.*,
                       (SELECT r.status FROM automation_run r
                        WHERE r.automation_id = a.id ORDER BY r.created_at DESC LIMIT 1) AS last_run_status
                FROM automation a WHERE a.id = ? AND a.owner_id = ?
                """, automationMapper(), id, userId);
        if (rows.isEmpty()) {
            throw new BusinessException(404, "自动化不存在");
        }
        return rows.get(0);
    }

    private AutomationApi.Automation requireOwned(String userId, String id) {
        return find(userId, id);
    }

    private RowMapper<AutomationApi.Automation> automationMapper() {
        return (rs, row) -> new AutomationApi.Automation(
                rs.getString("id"),
                rs.getString("name"),
                rs.getString("description"),
                rs.getString("trigger_type"),
                rs.getString("schedule"),
                rs.getString("prompt"),
                rs.getString("risk"),
                rs.getInt("enabled") == 1,
                rs.getString("next_run_at"),
                rs.getString("last_run_at"),
                rs.getString("last_run_status"),
                rs.getString("created_at"),
                rs.getString("updated_at"));
    }

    /**
     * getObject keeps a NULL task_id as null instead of turning it into 0.
     */
    private RowMapper<AutomationApi.AutomationRun> runMapper() {
        return (rs, row) -> new AutomationApi.AutomationRun(
                rs.getString("id"),
                rs.getString("automation_id"),
                rs.getString("status"),
                rs.getString("risk"),
                rs.getInt("confirmed") == 1,
                (Long) rs.getObject("task_id"),
                rs.getString("message"),
                rs.getString("created_at"),
                rs.getString("started_at"),
                rs.getString("finished_at"));
    }

    /**
     * For interval schedules it adds the minutes: EVERY_15_MINUTES from 10:00:00 gives 10:15:00.
     * For daily schedules it picks today at the given time, or tomorrow if that is not strictly
     * later: DAILY_09:30 from 10:00 gives tomorrow 09:30, and from exactly 09:30 also tomorrow.
     */
    private static String nextRun(String schedule, LocalDateTime from) {
        if (schedule == null) {
            throw new BusinessException(400, "计划触发缺少运行周期");
        }
        Matcher interval = INTERVAL.matcher(schedule);
        if (interval.matches()) {
            return from.plusMinutes(Long.parseLong(interval.group(1))).format(FORMATTER);
        }
        Matcher daily = DAILY.matcher(schedule);
        if (daily.matches()) {
            LocalTime time = LocalTime.of(Integer.parseInt(daily.group(1)), Integer.parseInt(daily.group(2)));
            LocalDateTime next = LocalDate.from(from).atTime(time);
            if (!next.isAfter(from)) {
                next = next.plusDays(1);
            }
            return next.format(FORMATTER);
        }
        throw new BusinessException(400, "运行周期仅支持 EVERY_5/10/15/30/60_MINUTES 或 DAILY_HH:mm");
    }

    /**
     * Blank strings become null, so empty form fields are stored as NULL.
     */
    private static String optional(String value) {
        return value == null || value.isBlank() ? null : value.strip();
    }

    /**
     * Caps the stored message at 300 characters, e.g. a 450-character message keeps its first 300;
     * a null or blank message gets a fixed text.
     */
    private static String safeMessage(RuntimeException ex) {
        String message = ex.getMessage();
        return message == null || message.isBlank() ? "运行失败" : message.substring(0, Math.min(300, message.length()));
    }

    /**
     * Uses the system default time zone, which every stored timestamp and due comparison shares.
     */
    private static String now() {
        return LocalDateTime.now().format(FORMATTER);
    }
}
