/*
 * Runs the whole task deletion on the IO dispatcher, then calls onDone back in the caller's
 * context.
 */
package com.bradelor.ordo.ui.edit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteTaskAndNotify(
    id: Long,
    model: TaskEditViewModel,
    onDone: () -> Unit,
) {
    // The Boolean returned by the deletion is ignored here.
    withContext(Dispatchers.IO) { deleteTaskWork(id, model) }
    onDone()
}
