/*
 * Turns on Spring WebSocket support, caps text and binary message buffers at 1 MiB, and serves
 * ChatWebSocketHandler at /ws/chat. Browser origins for the socket are limited to the patterns
 * that AllowedOrigins provides.
 */
package com.gardatix.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistration;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;
import org.springframework.web.socket.server.standard.ServletServerContainerFactoryBean;

@Configuration
@EnableWebSocket
public class WebSocketConfig implements WebSocketConfigurer {

    private final ChatWebSocketHandler chatWebSocketHandler;
    private final AllowedOrigins allowedOrigins;

    public WebSocketConfig(ChatWebSocketHandler chatWebSocketHandler, AllowedOrigins allowedOrigins) {
        this.chatWebSocketHandler = chatWebSocketHandler;
        this.allowedOrigins = allowedOrigins;
    }

    @Bean
    public ServletServerContainerFactoryBean websocketContainer() {
        ServletServerContainerFactoryBean container = new ServletServerContainerFactoryBean();
        // 1_048_576 bytes is 1024 × 1024, or 1 MiB.
        container.setMaxTextMessageBufferSize(1_048_576);
        container.setMaxBinaryMessageBufferSize(1_048_576);
        return container;
    }

    @Override
    public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
        WebSocketHandlerRegistration registration = registry.addHandler(chatWebSocketHandler, "/ws/chat");
        // Origin patterns are used rather than exact origins, so wildcard forms in the list are
        // matched as patterns.
        registration.setAllowedOriginPatterns(allowedOrigins.patterns());
    }
}
