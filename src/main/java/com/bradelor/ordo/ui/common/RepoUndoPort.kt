/*
 * Connects the undo helpers to the real repository: captureBundle reads rows, children and tag
 * names through it, and restoreBundle writes them back through upsertFull and setTaskTags.
 */
package com.bradelor.ordo.ui.common

import com.bradelor.ordo.data.OrdoRepository
import com.bradelor.ordo.model.Task

/**
 * The UI-side adapter for [UndoPort]: a one-line delegate to [OrdoRepository] for each call.
 */
class RepoUndoPort(private val repo: OrdoRepository) : UndoPort {
    /**
     * A null here makes captureBundle return null, so that delete cannot be undone.
     */
    override suspend fun queryById(id: Long): Task? = repo.queryById(id)

    override suspend fun queryChildren(parentId: Long): List<Task> = repo.queryChildren(parentId)

    override suspend fun listTagNames(taskId: Long): List<String> = repo.listTagNames(taskId)

    override suspend fun upsertFull(task: Task): Boolean = repo.upsertFull(task)

    override suspend fun setTaskTags(taskId: Long, names: List<String>, now: Long): Boolean =
        repo.setTaskTags(taskId, names, now)
}
