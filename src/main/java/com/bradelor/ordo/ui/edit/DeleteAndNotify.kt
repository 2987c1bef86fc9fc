/*
 * Deletes a task with its children off the caller's thread, then runs onDone.
 */
package com.bradelor.ordo.ui.edit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun TaskEditViewModel.deleteAndNotify(id: Long, onDone: () -> Unit) {
    withContext(Dispatchers.IO) { deleteWithChildren(id) }
    onDone()
}
