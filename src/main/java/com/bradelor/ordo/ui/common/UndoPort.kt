package com.bradelor.ordo.ui.common

import com.bradelor.ordo.model.Task

/**
 * The narrow UI/repo boundary the undo path crosses. The UI names exactly what it reads/undoes
 * and uses [Task] all the way. [RepoUndoPort] delegates to the repository; fakes can implement
 * [UndoPort] without stubbing the full repository.
 */
interface UndoPort {
    /** The row with [id], or null when it is gone. */
    suspend fun queryById(id: Long): Task?

    /** Direct children of [parentId]. */
    suspend fun queryChildren(parentId: Long): List<Task>

    /** The names of the labels on [taskId]. */
    suspend fun listTagNames(taskId: Long): List<String>

    /** Insert/replace a single row verbatim. */
    suspend fun upsertFull(task: Task): Boolean

    /** Replace the task's labels with [names]. */
    suspend fun setTaskTags(taskId: Long, names: List<String>, now: Long): Boolean
}
