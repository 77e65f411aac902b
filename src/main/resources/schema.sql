-- PostgreSQL schema, run at every start. Timestamps are local "yyyy-MM-dd HH:mm:ss" text, which
-- the code compares as strings.
CREATE TABLE IF NOT EXISTS app_schema_version (
    version    TEXT PRIMARY KEY,
    applied_at TEXT NOT NULL
);
INSERT INTO app_schema_version (version, applied_at)
VALUES ('1', to_char(now(), 'YYYY-MM-DD HH24:MI:SS')) ON CONFLICT (version) DO NOTHING;

CREATE TABLE IF NOT EXISTS chat_session (
    id             BIGSERIAL PRIMARY KEY,
    user_id        TEXT NOT NULL,
    title          TEXT NOT NULL,
    workspace      TEXT NOT NULL,
    dsh_session_id TEXT NOT NULL UNIQUE,
    expert_id      TEXT,
    model_id       TEXT,
    project_id     TEXT,
    created_at     TEXT NOT NULL,
    updated_at     TEXT NOT NULL
);
CREATE INDEX IF NOT EXISTS idx_chat_session_user ON chat_session (user_id);
CREATE INDEX IF NOT EXISTS idx_chat_session_project ON chat_session (project_id);

CREATE TABLE IF NOT EXISTS chat_message (
    id          BIGSERIAL PRIMARY KEY,
    session_id  BIGINT NOT NULL,
    role        TEXT NOT NULL,
    content     TEXT NOT NULL,
    created_at  TEXT NOT NULL,
    work_steps  TEXT,
    token_usage TEXT
);
CREATE INDEX IF NOT EXISTS idx_chat_message_session ON chat_message (session_id);

CREATE TABLE IF NOT EXISTS task_artifact (
    id            TEXT PRIMARY KEY,
    task_id       BIGINT NOT NULL,
    turn_id       TEXT,
    relative_path TEXT NOT NULL,
    name          TEXT NOT NULL,
    type          TEXT NOT NULL,
    size_bytes    BIGINT NOT NULL,
    sha256        TEXT NOT NULL,
    version       INTEGER NOT NULL,
    previewable   INTEGER NOT NULL,
    created_at    TEXT NOT NULL,
    updated_at    TEXT NOT NULL,
    deleted_at    TEXT,
    UNIQUE (task_id, relative_path)
);

CREATE TABLE IF NOT EXISTS task_artifact_content (
    task_id       BIGINT NOT NULL,
    relative_path TEXT NOT NULL,
    sha256        TEXT NOT NULL,
    created_at    TEXT NOT NULL,
    PRIMARY KEY (task_id, relative_path, sha256)
);

CREATE TABLE IF NOT EXISTS user_preference (
    user_id            TEXT PRIMARY KEY,
    theme              TEXT NOT NULL,
    language           TEXT NOT NULL,
    motion             TEXT NOT NULL,
    default_expert_id  TEXT,
    default_permission TEXT NOT NULL,
    updated_at         TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS project (
    id           TEXT PRIMARY KEY,
    name         TEXT NOT NULL,
    description  TEXT,
    instructions TEXT,
    owner_id     TEXT NOT NULL,
    archived     INTEGER NOT NULL DEFAULT 0,
    created_at   TEXT NOT NULL,
    updated_at   TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS project_member (
    project_id TEXT NOT NULL,
    user_id    TEXT NOT NULL,
    role       TEXT NOT NULL,
    created_at TEXT NOT NULL,
    updated_at TEXT NOT NULL,
    PRIMARY KEY (project_id, user_id)
);

CREATE TABLE IF NOT EXISTS library_item (
    id                 TEXT PRIMARY KEY,
    owner_id           TEXT NOT NULL,
    project_id         TEXT,
    name               TEXT NOT NULL,
    content_type       TEXT NOT NULL,
    size_bytes         BIGINT NOT NULL,
    sha256             TEXT NOT NULL,
    current_version    INTEGER NOT NULL,
    source_task_id     BIGINT,
    source_artifact_id TEXT,
    deleted_at         TEXT,
    deleted_by         TEXT,
    created_at         TEXT NOT NULL,
    updated_at         TEXT NOT NULL
);
-- One name per personal library and per project library, trashed items included.
CREATE UNIQUE INDEX IF NOT EXISTS uq_library_personal_name ON library_item (owner_id, name)
    WHERE project_id IS NULL;
CREATE UNIQUE INDEX IF NOT EXISTS uq_library_project_name ON library_item (project_id, name)
    WHERE project_id IS NOT NULL;

CREATE TABLE IF NOT EXISTS library_item_version (
    item_id      TEXT NOT NULL,
    version      INTEGER NOT NULL,
    content_type TEXT NOT NULL,
    size_bytes   BIGINT NOT NULL,
    sha256       TEXT NOT NULL,
    storage_key  TEXT NOT NULL,
    created_by   TEXT NOT NULL,
    created_at   TEXT NOT NULL,
    PRIMARY KEY (item_id, version)
);

CREATE TABLE IF NOT EXISTS automation (
    id           TEXT PRIMARY KEY,
    owner_id     TEXT NOT NULL,
    name         TEXT NOT NULL,
    description  TEXT,
    trigger_type TEXT NOT NULL,
    schedule     TEXT,
    prompt       TEXT NOT NULL,
    risk         TEXT NOT NULL,
    enabled      INTEGER NOT NULL,
    next_run_at  TEXT,
    last_run_at  TEXT,
    created_at   TEXT NOT NULL,
    updated_at   TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS automation_run (
    id            TEXT PRIMARY KEY,
    automation_id TEXT NOT NULL,
    requested_by  TEXT NOT NULL,
    status        TEXT NOT NULL,
    risk          TEXT NOT NULL,
    confirmed     INTEGER NOT NULL,
    task_id       BIGINT,
    message       TEXT,
    created_at    TEXT NOT NULL,
    started_at    TEXT,
    finished_at   TEXT
);
CREATE INDEX IF NOT EXISTS idx_automation_run_automation ON automation_run (automation_id);
