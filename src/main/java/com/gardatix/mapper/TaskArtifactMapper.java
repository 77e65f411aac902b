/*
 * MyBatis mapper for artifacts that belong to a task. Every method except upsert is scoped by
 * taskId, and artifacts are addressed either by id or by relative path. Timestamps such as
 * createdAt and deletedAt come from the caller as Strings, and the int results are affected row
 * counts.
 */
package com.gardatix.mapper;

import com.gardatix.entity.TaskArtifact;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface TaskArtifactMapper {

    List<TaskArtifact> findByTaskId(@Param("taskId") Long taskId);

    TaskArtifact findByTaskIdAndId(@Param("taskId") Long taskId, @Param("id") String id);

    TaskArtifact findByTaskIdAndPath(@Param("taskId") Long taskId, @Param("relativePath") String relativePath);

    /**
     * Content rows are keyed by task, relative path and sha256 digest, so a caller can count first
     * and insert only when nothing matches.
     */
    int countContent(@Param("taskId") Long taskId, @Param("relativePath") String relativePath,
                     @Param("sha256") String sha256);

    int insertContent(@Param("taskId") Long taskId, @Param("relativePath") String relativePath,
                      @Param("sha256") String sha256, @Param("createdAt") String createdAt);

    /**
     * Soft deletion records a deletedAt time instead of removing the row; deleteContentByTaskId is
     * the only call here that removes content rows outright.
     */
    int softDelete(@Param("taskId") Long taskId, @Param("relativePath") String relativePath,
                   @Param("deletedAt") String deletedAt);

    int softDeleteByTaskId(@Param("taskId") Long taskId, @Param("deletedAt") String deletedAt);

    int deleteContentByTaskId(@Param("taskId") Long taskId);

    int upsert(TaskArtifact artifact);
}
