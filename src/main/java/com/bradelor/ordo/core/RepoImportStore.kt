/*
 * Adapts the repository to ImportStore so import code can read tasks, tags, categories and
 * task-tag links, and write tasks, deletions, tags and links. Every data method passes its
 * arguments unchanged to the repository method of the same name and returns that method's result.
 * Reminder cancellation is the only call not backed by the repository; it goes to the optional
 * suspend callback supplied at construction.
 */
package com.bradelor.ordo.core

import com.bradelor.ordo.data.OrdoRepository
import com.bradelor.ordo.model.Tag
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.model.TaskCategory
import com.bradelor.ordo.model.TaskTag

/**
 * [OrdoRepository] 的 [ImportStore] 适配。
 * 显式委托到仓库，零业务判断；单条提醒取消走注入回调，未注入时不做任何事。
 */
class RepoImportStore(
    private val repo: OrdoRepository,
    private val onCancelReminder: (suspend (Int) -> Unit)? = null,
) : ImportStore {
    override suspend fun queryAllForExport(): List<Task> = repo.queryAllForExport()

    override suspend fun listTags(): List<Tag> = repo.listTags()

    override suspend fun listCategories(): List<TaskCategory> = repo.listCategories()

    override suspend fun loadAllTaskTagsRaw(): List<TaskTag> = repo.loadAllTaskTagsRaw()

    override suspend fun countTags(): Long = repo.countTags()

    override suspend fun ensureTag(
        name: String,
        now: Long,
    ): Tag? = repo.ensureTag(name, now)

    override suspend fun upsertFull(task: Task): Boolean = repo.upsertFull(task)

    override suspend fun deleteByIds(ids: List<Long>): Boolean = repo.deleteByIds(ids)

    override suspend fun addTaskTag(
        taskId: Long,
        tagId: Long,
        now: Long,
    ): Boolean = repo.addTaskTag(taskId, tagId, now)

    /**
     * The callback is invoked with the reminder id exactly as it was received.
     */
    override suspend fun cancelReminder(reminderId: Int) {
        onCancelReminder?.invoke(reminderId)
    }
}
