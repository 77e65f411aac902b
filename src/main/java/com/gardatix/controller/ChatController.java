/*
 * Exposes chat session endpoints: list sessions, create one, read its messages, upload attachments
 * and delete it. Each handler resolves the caller through userId() and passes it first to
 * ChatService, so session ids from the path are always paired with the current user.
 */
package com.gardatix.controller;

import com.gardatix.dto.ChatAttachmentVO;
import com.gardatix.dto.ChatMessageVO;
import com.gardatix.dto.ChatSessionVO;
import com.gardatix.dto.CreateSessionRequest;
import com.gardatix.platform.common.ApiResponse;
import com.gardatix.security.CurrentUser;
import com.gardatix.service.ChatService;

import java.util.List;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/chat/sessions")
public class ChatController {

    private final ChatService chatService;
    private final CurrentUser currentUser;

    public ChatController(ChatService chatService, CurrentUser currentUser) {
        this.chatService = chatService;
        this.currentUser = currentUser;
    }

    @GetMapping
    public ApiResponse<List<ChatSessionVO>> list() {
        return ApiResponse.ok(chatService.list(userId()));
    }

    /**
     * The body is optional, so an empty POST creates a session with null project, expert and model
     * ids.
     */
    @PostMapping
    public ApiResponse<ChatSessionVO> create(@RequestBody(required = false) CreateSessionRequest request) {
        String expertId = request == null ? null : request.expertId();
        String modelId = request == null ? null : request.modelId();
        String projectId = request == null ? null : request.projectId();
        // The service expects the project id before the expert id and the model id, which is a
        // different order from the three reads above.
        return ApiResponse.ok(chatService.create(userId(), projectId, expertId, modelId));
    }

    @GetMapping("/{id}/messages")
    public ApiResponse<List<ChatMessageVO>> messages(@PathVariable Long id) {
        return ApiResponse.ok(chatService.messages(userId(), id));
    }

    /**
     * Files must be sent as multipart parts named "files", and the whole list goes to the service
     * in one call.
     */
    @PostMapping("/{id}/attachments")
    public ApiResponse<List<ChatAttachmentVO>> attachments(
            @PathVariable Long id, @RequestParam("files") List<MultipartFile> files) {
        return ApiResponse.ok(chatService.storeAttachments(userId(), id, files));
    }

    @DeleteMapping("/{id}")
    public ApiResponse<Void> delete(@PathVariable Long id) {
        chatService.delete(userId(), id);
        // The delete endpoint has nothing to return, so it answers with an ok envelope whose data
        // is null.
        return ApiResponse.ok(null);
    }

    private String userId() {
        return currentUser.id();
    }
}
