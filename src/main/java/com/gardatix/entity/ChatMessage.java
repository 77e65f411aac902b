/*
 * Plain holder for one chat_message row, filled and read through its getters and setters.
 */
package com.gardatix.entity;

/**
 * One message of a chat task: one row of chat_message. workSteps and tokenUsage hold JSON text.
 */
public class ChatMessage {
    private Long id;
    /**
     * Id of the owning chat session; ChatService lists and deletes messages by it.
     */
    private Long sessionId;
    /**
     * ChatService writes "user" for the prompts it saves.
     */
    private String role;
    /**
     * For user messages, this is the display text ChatService builds from the prompt and its
     * attachments.
     */
    private String content;
    /**
     * Text in "yyyy-MM-dd HH:mm:ss" form, as produced by ChatService's now().
     */
    private String createdAt;
    private String workSteps;
    private String tokenUsage;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getSessionId() { return sessionId; }
    public void setSessionId(Long sessionId) { this.sessionId = sessionId; }
    public String getRole() { return role; }
    public void setRole(String role) { this.role = role; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getCreatedAt() { return createdAt; }
    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }
    public String getWorkSteps() { return workSteps; }
    public void setWorkSteps(String workSteps) { this.workSteps = workSteps; }
    public String getTokenUsage() { return tokenUsage; }
    public void setTokenUsage(String tokenUsage) { this.tokenUsage = tokenUsage; }
}
