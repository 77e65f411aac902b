/*
 * MyBatis mapper for chat session rows, looked up by numeric id, by a separate string session id
 * or by user. Each update method takes its updatedAt value from the caller as a String, and the
 * int results are affected row counts.
 */
package com.gardatix.mapper;

import com.gardatix.entity.ChatSession;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface ChatSessionMapper {

    int insert(ChatSession session);

    ChatSession findById(Long id);

    ChatSession findByDshSessionId(String dshSessionId);

    List<ChatSession> findByUserId(String userId);

    int updateTitle(@Param("id") Long id, @Param("title") String title, @Param("updatedAt") String updatedAt);

    int touch(@Param("id") Long id, @Param("updatedAt") String updatedAt);

    int updateModel(@Param("id") Long id, @Param("modelId") String modelId, @Param("updatedAt") String updatedAt);

    int deleteById(Long id);
}
