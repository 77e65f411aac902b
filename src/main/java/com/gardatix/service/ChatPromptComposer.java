/*
 * Turns chat content into the text and JSON blocks the service uses. textOf joins the text blocks
 * of incoming content, displayOf builds the user-facing text that lists attachment names, and
 * contentBlocks builds the block array for the model, with images as their own blocks and other
 * files named with absolute paths inside the text.
 */
package com.gardatix.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ChatPromptComposer {
    private final ObjectMapper objectMapper;

    public ChatPromptComposer(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public String textOf(JsonNode content) {
        // Content that is not an array gives an empty string; non-text blocks are skipped and
        // texts are joined with no separator, so text "a", an image, then text "b" gives "ab".
        if (!content.isArray()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (JsonNode block : content) {
            if ("text".equals(block.path("type").asText())) {
                builder.append(block.path("text").asText(""));
            }
        }
        return builder.toString();
    }

    public String displayOf(String text, List<ChatAttachmentService.PreparedAttachment> attachments) {
        if (attachments.isEmpty()) {
            return text;
        }
        StringBuilder builder = new StringBuilder();
        // With empty text the result starts directly at the attachment header, without leading
        // blank lines.
        if (!text.isEmpty()) {
            builder.append(text).append("\n\n");
        }
        builder.append("附件：");
        for (ChatAttachmentService.PreparedAttachment attachment : attachments) {
            builder.append('\n').append("- ").append(attachment.name());
        }
        return builder.toString();
    }

    /**
     * Images become their own blocks; other attachments are listed by path after the text.
     */
    public ArrayNode contentBlocks(String text, List<ChatAttachmentService.PreparedAttachment> attachments) {
        // All image blocks precede the single text block, whatever the order of the attachments.
        ArrayNode blocks = objectMapper.createArrayNode();
        StringBuilder files = new StringBuilder();
        for (ChatAttachmentService.PreparedAttachment attachment : attachments) {
            if ("image".equals(attachment.kind())) {
                ObjectNode block = objectMapper.createObjectNode();
                block.put("type", "image");
                block.put("data", attachment.imageData());
                block.put("mimeType", attachment.mimeType());
                blocks.add(block);
            } else {
                if (files.isEmpty()) {
                    files.append("附件：");
                }
                files.append('\n').append("- ").append(attachment.name()).append('：').append(attachment.absolutePath());
            }
        }

        StringBuilder modelText = new StringBuilder(text);
        if (!files.isEmpty()) {
            if (!modelText.isEmpty()) {
                modelText.append("\n\n");
            }
            modelText.append(files);
        }
        // With empty text and only images no text block is added; with empty text and no
        // attachments the array is empty.
        if (!modelText.isEmpty()) {
            ObjectNode block = objectMapper.createObjectNode();
            block.put("type", "text");
            block.put("text", modelText.toString());
            blocks.add(block);
        }
        return blocks;
    }
}
