/*
 * MyBatis mapper for chat message rows: each method runs the mapped statement of the same name,
 * and the int results of insert, update and delete are affected row counts.
 */
package com.gardatix.mapper;

import com.gardatix.entity.ChatMessage;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface ChatMessageMapper {

    int insert(ChatMessage message);

    List<ChatMessage> findBySessionId(Long sessionId);

    int countBySessionId(Long sessionId);

    int updateWorkSteps(@Param("id") Long id, @Param("workSteps") String workSteps);

    int updateTokenUsage(@Param("id") Long id, @Param("tokenUsage") String tokenUsage);

    int deleteBySessionId(Long sessionId);
}
