/*
 * Deletes the task with this id through deleteTaskWithUndo, using the view model's application,
 * shared repository and undo store, and returns that helper's nullable message.
 */
package com.bradelor.ordo.ui.calendar

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.ui.common.deleteTaskWithUndo

internal class DeleteMessageRunner(
    private val model: CalendarViewModel,
    private val id: Long,
) {
    suspend operator fun invoke(): String? =
        deleteTaskWithUndo(model.getApplication(), ServiceLocator.repo, ServiceLocator.undoStore, id)
}
