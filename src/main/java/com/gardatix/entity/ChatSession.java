/*
 * Plain holder for one chat task row; ChatService fills a new one in create and reads others back
 * through the mappers.
 */
package com.gardatix.entity;

/**
 * A chat task: one row of chat_session. Timestamps are "yyyy-MM-dd HH:mm:ss" text.
 */
public class ChatSession {
    private Long id;
    private String userId;
    private String title;
    /**
     * Stores the user's workspace path as text; prompt and attachment code pass it through
     * WorkspaceLayout.forSession to get the working path.
     */
    private String workspace;
    /**
     * A random UUID given at creation; ChatService keys its in-flight turns by it.
     */
    private String dshSessionId;
    /**
     * expertId, modelId and projectId are null when none was chosen at creation.
     */
    private String expertId;
    /**
     * ChatDshSessionGateway replaces it with the resolved model id when the account service
     * returns a different one.
     */
    private String modelId;
    private String projectId;
    private String createdAt;
    private String updatedAt;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getWorkspace() { return workspace; }
    public void setWorkspace(String workspace) { this.workspace = workspace; }
    public String getDshSessionId() { return dshSessionId; }
    public void setDshSessionId(String dshSessionId) { this.dshSessionId = dshSessionId; }
    public String getExpertId() { return expertId; }
    public void setExpertId(String expertId) { this.expertId = expertId; }
    public String getModelId() { return modelId; }
    public void setModelId(String modelId) { this.modelId = modelId; }
    public String getProjectId() { return projectId; }
    public void setProjectId(String projectId) { this.projectId = projectId; }
    public String getCreatedAt() { return createdAt; }
    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }
    public String getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(String updatedAt) { this.updatedAt = updatedAt; }
}
