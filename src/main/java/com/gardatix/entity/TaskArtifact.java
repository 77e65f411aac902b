/*
 * Plain holder for one task_artifact row; it only stores and returns values, with no checks of its
 * own.
 */
package com.gardatix.entity;

/**
 * A file an agent wrote in a task's workspace: one row of task_artifact. previewable is 1 or 0.
 */
public class TaskArtifact {
    /**
     * A text id, unlike the numeric ids of chat sessions and messages.
     */
    private String id;
    /**
     * ChatService deletes a task's artifacts by the chat session id, so this holds that id.
     */
    private Long taskId;
    private String turnId;
    private String relativePath;
    private String name;
    private String type;
    /**
     * A new instance holds null in every boxed field, so callers that unbox sizeBytes, version or
     * previewable must check first.
     */
    private Long sizeBytes;
    private String sha256;
    private Integer version;
    /**
     * An Integer, not a boolean, to hold the 1 or 0 of the row; compare with 1 rather than testing
     * truth.
     */
    private Integer previewable;
    /**
     * Text, like the timestamps of ChatSession.
     */
    private String createdAt;
    private String updatedAt;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public Long getTaskId() { return taskId; }
    public void setTaskId(Long taskId) { this.taskId = taskId; }
    public String getTurnId() { return turnId; }
    public void setTurnId(String turnId) { this.turnId = turnId; }
    public String getRelativePath() { return relativePath; }
    public void setRelativePath(String relativePath) { this.relativePath = relativePath; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public Long getSizeBytes() { return sizeBytes; }
    public void setSizeBytes(Long sizeBytes) { this.sizeBytes = sizeBytes; }
    public String getSha256() { return sha256; }
    public void setSha256(String sha256) { this.sha256 = sha256; }
    public Integer getVersion() { return version; }
    public void setVersion(Integer version) { this.version = version; }
    public Integer getPreviewable() { return previewable; }
    public void setPreviewable(Integer previewable) { this.previewable = previewable; }
    public String getCreatedAt() { return createdAt; }
    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }
    public String getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(String updatedAt) { this.updatedAt = updatedAt; }
}
