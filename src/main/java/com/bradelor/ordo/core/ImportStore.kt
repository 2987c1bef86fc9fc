package com.bradelor.ordo.core

import com.bradelor.ordo.model.Tag
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.model.TaskCategory
import com.bradelor.ordo.model.TaskTag

/** 导入执行的持久化入口。 */
interface ImportStore {
    suspend fun listTags(): List<Tag>
    /**
     * Null when no tag can be had for the name; now comes from the caller, not the clock.
     */
    suspend fun ensureTag(name: String, now: Long): Tag?
    /** 分类表；默认返回 emptyList。 */
    suspend fun listCategories(): List<TaskCategory> = emptyList()

    suspend fun countTags(): Long
    /**
     * Success comes back as a Boolean, as with addTaskTag and deleteByIds.
     */
    suspend fun upsertFull(task: Task): Boolean
    suspend fun addTaskTag(taskId: Long, tagId: Long, now: Long): Boolean

    /** 按 id 集合删除任务。 */
    suspend fun deleteByIds(ids: List<Long>): Boolean

    /** 整库任务（导出用）。 */
    suspend fun queryAllForExport(): List<Task>

    /** 整库任务-标签关联。 */
    suspend fun loadAllTaskTagsRaw(): List<TaskTag>

    /** 取消一条提醒；默认 no-op。 */
    suspend fun cancelReminder(reminderId: Int) {}
}
