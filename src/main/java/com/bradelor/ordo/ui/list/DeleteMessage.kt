/*
 * Deletes a task by id via deleteTaskWithUndo, handing it the view model's Application, shared
 * repository and undo store, and returns its nullable message.
 */
package com.bradelor.ordo.ui.list

import android.app.Application
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.ui.common.deleteTaskWithUndo

internal suspend fun deleteMessage(
    model: ListViewModel,
    id: Long,
): String? {
    val app = model.getApplication<Application>()
    val repo = ServiceLocator.repo
    val undoStore = ServiceLocator.undoStore
    return deleteTaskWithUndo(app, repo, undoStore, id)
}
