/*
 * Room access for tasks: list queries by status, date, keyword, hierarchy and category, plus
 * counters, narrow column updates, full-row writes and export. A value of 0 means unset: dueAt = 0
 * marks an undated task, parentId = 0 a top-level task, and startAt = 0 a task with no start
 * block. update copies every entity field into updateRow, which rewrites only the columns it
 * lists. reminderId and the nag columns are not among them, so they survive an edit and change
 * only through setReminderId and setNag. Flags such as done are stored as Int: 1 for done and 0
 * for open.
 */
package com.bradelor.ordo.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.bradelor.ordo.data.entity.TaskEntity

// 任务 DAO：查询/写入/状态更新/计数/导出
@Dao
abstract class TaskDao {

    // 按实体整行更新（逐字段转给 updateRow）
    suspend fun update(e: TaskEntity): Int =
        updateRow(e.id, e.title, e.note, e.dueAt, e.isAllDay, e.remindMinutes,
            e.priority, e.done, e.doneAt, e.createdAt, e.updatedAt, e.parentId,
            e.repeatRule, e.categoryId, e.startAt)

    // ---------- 查询 ----------

    // 按完成状态查询
    @Query("SELECT * FROM tasks WHERE done = :done ORDER BY done ASC, priority ASC, due_at ASC")
    abstract suspend fun queryByDone(done: Int): List<TaskEntity>

    // 某时间范围内按开始时间升序
    @Query("SELECT * FROM tasks WHERE start_at >= :startMs AND start_at <= :endMs AND start_at > 0 ORDER BY start_at ASC")
    abstract suspend fun queryBlocksByStart(startMs: Long, endMs: Long): List<TaskEntity>

    // 日期区间内的任务；仅 dueAt 落在 [startMs,endMs) 内。
    @Query("SELECT * FROM tasks WHERE due_at >= :startMs AND due_at < :endMs ORDER BY due_at ASC, priority ASC")
    abstract suspend fun queryRange(startMs: Long, endMs: Long): List<TaskEntity>

    // 关键词搜索（标题或备注）
    @Query("SELECT * FROM tasks WHERE title LIKE :like OR note LIKE :like ORDER BY done ASC, due_at ASC")
    abstract suspend fun queryByKeyword(like: String): List<TaskEntity>

    // 多关键词搜索：任一关键词命中标题或备注；空串占位的关键词不参与，模式以 \ 转义
    @Query("SELECT * FROM tasks WHERE (title LIKE :k1 ESCAPE '\\' OR note LIKE :k1 ESCAPE '\\') OR (:k2 != '' AND (title LIKE :k2 ESCAPE '\\' OR note LIKE :k2 ESCAPE '\\')) OR (:k3 != '' AND (title LIKE :k3 ESCAPE '\\' OR note LIKE :k3 ESCAPE '\\')) ORDER BY done ASC, due_at ASC")
    abstract suspend fun queryByKeywords(k1: String, k2: String, k3: String): List<TaskEntity>

    // 无截止日期的任务
    @Query("SELECT * FROM tasks WHERE due_at = 0 AND done = 0 ORDER BY priority ASC")
    abstract suspend fun queryNoDate(): List<TaskEntity>

    // 顶层任务（父ID=0）
    @Query("SELECT * FROM tasks WHERE parent_id = 0 ORDER BY done ASC, priority ASC, due_at ASC")
    abstract suspend fun queryTopLevel(): List<TaskEntity>

    // 某任务的直接子任务
    @Query("SELECT * FROM tasks WHERE parent_id = :parentId ORDER BY done ASC, priority ASC, due_at ASC")
    abstract suspend fun queryChildren(parentId: Long): List<TaskEntity>

    // 各父事项的子任务总数/已完成数
    @Query("SELECT parent_id AS parentId, COUNT(*) AS total, SUM(CASE WHEN done = 1 THEN 1 ELSE 0 END) AS done FROM tasks WHERE parent_id > 0 GROUP BY parent_id")
    abstract suspend fun queryChildStats(): List<ChildStatRow>

    // 完成时间落在指定范围内的任务完成时间
    @Query("SELECT done_at FROM tasks WHERE done = 1 AND done_at >= :startMs AND done_at < :endMs")
    abstract suspend fun queryDoneBetween(startMs: Long, endMs: Long): List<Long>

    // 按完成时间区间取已完成任务全行：done=1 且 doneAt ∈ [startMs,endMs)，最近完成在前
    @Query("SELECT * FROM tasks WHERE done = 1 AND done_at >= :startMs AND done_at < :endMs ORDER BY done_at DESC")
    abstract suspend fun queryDoneTasksBetween(startMs: Long, endMs: Long): List<TaskEntity>

    // 已逾期（未完成、截止时间早于当天0点；"今天到期"仍算今天不逾期）
    @Query("SELECT * FROM tasks WHERE done = 0 AND due_at < :dayStart AND due_at > 0 ORDER BY due_at ASC")
    abstract suspend fun queryOverdue(dayStart: Long): List<TaskEntity>

    /**
     * Returns 1 when the row existed and 0 otherwise; rows whose parentId names this id are not
     * matched by this statement.
     */
    @Query("DELETE FROM tasks WHERE id = :id")
    abstract suspend fun deleteById(id: Long): Int

    /**
     * IN (:ids) expands to one bound value per id; an empty list matches nothing and returns 0.
     */
    @Query("DELETE FROM tasks WHERE id IN (:ids)")
    abstract suspend fun deleteByIds(ids: List<Long>): Int

    /**
     * Counts open tasks only (done = 0); finished rows are excluded.
     */
    @Query("SELECT COUNT(*) FROM tasks WHERE done = 0")
    abstract suspend fun countTotal(): Long

    /**
     * Counts open tasks due in [dayStart, dayEnd); a task due exactly at dayEnd is excluded here
     * and falls into the next range.
     */
    @Query("SELECT COUNT(*) FROM tasks WHERE done = 0 AND due_at >= :dayStart AND due_at < :dayEnd")
    abstract suspend fun countToday(dayStart: Long, dayEnd: Long): Long

    /**
     * Uses the same rule as queryOverdue: due before dayStart and above 0, so undated tasks (dueAt
     * = 0) and tasks due today are never counted as overdue.
     */
    @Query("SELECT COUNT(*) FROM tasks WHERE done = 0 AND due_at < :dayStart AND due_at > 0")
    abstract suspend fun countOverdue(dayStart: Long): Long

    /**
     * Counts open undated tasks, which countOverdue always excludes and countToday excludes
     * whenever dayStart is above 0.
     */
    @Query("SELECT COUNT(*) FROM tasks WHERE done = 0 AND due_at = 0")
    abstract suspend fun countNoDate(): Long

    /**
     * Counts finished tasks regardless of doneAt; queryDoneBetween is the query that limits by
     * time.
     */
    @Query("SELECT COUNT(*) FROM tasks WHERE done = 1")
    abstract suspend fun countDone(): Long

    // 各分类任务数（SQL 端分组聚合）
    @Query("SELECT category_id AS categoryId, COUNT(*) AS total, SUM(CASE WHEN done = 1 THEN 1 ELSE 0 END) AS done FROM tasks GROUP BY category_id")
    abstract suspend fun countByCategoryId(): List<CategoryCountRow>

    // 设置提醒ID（用于取消提醒）
    @Query("UPDATE tasks SET reminder_id = :reminderId WHERE id = :id")
    abstract suspend fun setReminderId(id: Long, reminderId: Int): Int

    /**
     * Writes only done and doneAt and leaves updatedAt unchanged. Passing done = 0 with doneAt = 0
     * reopens a task, which also drops it from queryDoneBetween.
     */
    @Query("UPDATE tasks SET done = :done, done_at = :doneAt WHERE id = :id")
    abstract suspend fun setDone(id: Long, done: Int, doneAt: Long): Int

    /**
     * Stores the nag minutes and both extra ids in one statement, so they always change together.
     */
    @Query("UPDATE tasks SET nag_minutes = :minutes, nag_id2 = :id2, nag_id3 = :id3 WHERE id = :id")
    abstract suspend fun setNag(id: Long, minutes: Int, id2: Int, id3: Int): Int

    /**
     * Renames the task and stamps updatedAt in one statement; other columns, including done, stay
     * untouched.
     */
    @Query("UPDATE tasks SET title = :title, updated_at = :updatedAt WHERE id = :id")
    abstract suspend fun updateTitle(id: Long, title: String, updatedAt: Long): Int

    // ---------- 导出 ----------

    // 全量导出（按创建时间倒序）
    @Query("SELECT * FROM tasks ORDER BY created_at DESC")
    abstract suspend fun queryAllForExport(): List<TaskEntity>

    /**
     * Returns null for an unknown id.
     */
    @Query("SELECT * FROM tasks WHERE id = :id")
    abstract suspend fun queryById(id: Long): TaskEntity?

    @Query("SELECT * FROM tasks WHERE category_id = :categoryId AND done = 0 ORDER BY done ASC, priority ASC, due_at ASC")
    abstract suspend fun queryByCategoryId(categoryId: Long): List<TaskEntity>

    // ---------- 写入 ----------

    // 插入后返回自增ID
    @Insert
    abstract suspend fun insert(e: TaskEntity): Long

    // INSERT OR REPLACE：插入后返回ID
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun upsertFull(e: TaskEntity): Long

    // 完整字段更新
    @Query("UPDATE tasks SET title = :title, note = :note, due_at = :dueAt, is_all_day = :isAllDay, remind_minutes = :remindMinutes, priority = :priority, done = :done, done_at = :doneAt, created_at = :createdAt, updated_at = :updatedAt, parent_id = :parentId, repeat_rule = :repeatRule, category_id = :categoryId, start_at = :startAt WHERE id = :id")
    abstract suspend fun updateRow(id: Long, title: String, note: String, dueAt: Long, isAllDay: Int, remindMinutes: Int, priority: Int, done: Int, doneAt: Long, createdAt: Long, updatedAt: Long, parentId: Long, repeatRule: String, categoryId: Long, startAt: Long): Int

}
