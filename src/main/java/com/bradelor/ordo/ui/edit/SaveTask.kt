package com.bradelor.ordo.ui.edit

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.model.Task

/**
 * Persists the draft: update when editing an existing task, insert otherwise.
 * Returns the update result, or whether the insert produced a positive id.
 */
suspend fun saveTask(current: TaskEditUiState, draft: Task, now: Long): Boolean {
    return if (current.taskId > 0) {
        ServiceLocator.repo.update(draft)
    } else {
        // Only inserts stamp the creation time; updates keep the existing createdAt.
        draft.createdAt = now
        val newId = ServiceLocator.repo.insert(draft)
        // A non-positive id means the insert failed, so draft.id stays unchanged.
        if (newId > 0) draft.id = newId
        newId > 0
    }
}
