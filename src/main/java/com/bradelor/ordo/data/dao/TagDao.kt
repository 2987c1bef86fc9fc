/*
 * Room access for tags, the task_tags rows linking them to tasks, and tag-based task queries. Tags
 * are looked up by nameKey. queryTasksByTagKey joins tasks to task_tags to tags and groups by task
 * id, so a task appears once, with open tasks first and then ordered by dueAt. Relinking a task
 * means calling clearLinks, then insertLink once per tag. Tags left without links remain until
 * sweepOrphanTags deletes every tag whose id no task_tags row references. The bulk loaders return
 * one flat row per link, for callers to group by taskId.
 */
package com.bradelor.ordo.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.bradelor.ordo.data.entity.TagEntity
import com.bradelor.ordo.data.entity.TaskEntity
import com.bradelor.ordo.data.entity.TaskTagEntity

/** 标签 DAO */
@Dao
interface TagDao {

    /**
     * Returns null when no tag has that key; only the id is fetched, which is all that linking
     * needs.
     */
    @Query("SELECT id FROM tags WHERE name_key = :nameKey")
    suspend fun findTagIdByKey(nameKey: String): Long?

    @Query("SELECT * FROM tags WHERE name_key = :nameKey")
    suspend fun findByKey(nameKey: String): TagEntity?

    @Query("SELECT * FROM tags ORDER BY id ASC")
    suspend fun listTags(): List<TagEntity>

    @Query("DELETE FROM task_tags WHERE task_id = :taskId")
    suspend fun clearLinks(taskId: Long): Int

    @Insert
    suspend fun insertLink(e: TaskTagEntity): Long

    // 给任务挂一个标签；已有同一链接时忽略
    @Query("INSERT OR IGNORE INTO task_tags (task_id, tag_id, created_at) VALUES (:taskId, :tagId, :now)")
    suspend fun addTagToTask(taskId: Long, tagId: Long, now: Long)

    /**
     * Returns the new tag id, ready to put into a TaskTagEntity.
     */
    @Insert
    suspend fun insertTag(e: TagEntity): Long

    // 查询某任务的全部标签名（最近添加在前）
    @Query("SELECT t.name FROM tags t INNER JOIN task_tags tt ON tt.tag_id = t.id WHERE tt.task_id = :taskId ORDER BY tt.created_at DESC")
    suspend fun listTagNames(taskId: Long): List<String>

    // 按标签查任务（JOIN 链；未完成在前）
    @Query("SELECT t.* FROM tasks t INNER JOIN task_tags tt ON tt.task_id = t.id INNER JOIN tags tag ON tt.tag_id = tag.id WHERE tag.name_key = :nameKey GROUP BY t.id ORDER BY t.done ASC, t.due_at ASC")
    suspend fun queryTasksByTagKey(nameKey: String): List<TaskEntity>

    // 批量加载任务-标签链接原始行
    @Query("SELECT task_id AS taskId, tag_id AS tagId, created_at AS createdAt FROM task_tags")
    suspend fun loadAllTaskTagsRaw(): List<TagLinkRow>

    // 批量加载任务-标签链接+名称
    @Query("SELECT task_id AS taskId, tag_id AS tagId, tags.name AS name, tags.color FROM task_tags INNER JOIN tags ON tags.id = task_tags.tag_id")
    suspend fun loadAllTaskTags(): List<TaskTagRow>

    // 批量加载指定任务的标签链接+名称
    @Query("SELECT task_id AS taskId, tag_id AS tagId, tags.name AS name, tags.color FROM task_tags INNER JOIN tags ON tags.id = task_tags.tag_id WHERE task_tags.task_id IN (:taskIds)")
    suspend fun loadTaskTags(taskIds: List<Long>): List<TaskTagRow>

    // 按任务整组清理标签链接
    @Query("DELETE FROM task_tags WHERE task_id IN (:taskIds)")
    suspend fun clearLinksByIds(taskIds: List<Long>): Int

    // 清理孤儿标签：删除名下无任务链接的标签
    @Query("DELETE FROM tags WHERE id NOT IN (SELECT tag_id FROM task_tags)")
    suspend fun sweepOrphanTags(): Int

    @Query("SELECT COUNT(*) FROM tags")
    suspend fun countTags(): Long
}
