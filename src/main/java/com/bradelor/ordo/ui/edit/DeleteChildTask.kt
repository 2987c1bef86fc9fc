/*
 * Removes one child task by cancelling its reminder, stopping its nagging with the view model's
 * application, deleting its row, and then clearing its tag links.
 */
package com.bradelor.ordo.ui.edit

import android.app.Application
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.remind.NagScheduler
import com.bradelor.ordo.remind.ReminderScheduler

internal suspend fun deleteChildTask(model: TaskEditViewModel, child: Task): Boolean {
    ReminderScheduler.cancel(model.getApplication<Application>(), child)
    NagScheduler.stop(model.getApplication<Application>(), ServiceLocator.repo, child)
    ServiceLocator.repo.delete(child.id)
    // The tag cleanup takes a list, so the single id is wrapped, and its Boolean becomes this
    // function's result.
    return ServiceLocator.repo.clearTaskTags(listOf(child.id))
}
