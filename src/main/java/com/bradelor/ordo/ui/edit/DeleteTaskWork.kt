/*
 * Deletes a task along with the children the repository reports for it. For each child and then
 * the task itself, it cancels reminders, stops nags, deletes the row and collects the id, finally
 * clearing tag links for every collected id in one call.
 */
package com.bradelor.ordo.ui.edit

import android.app.Application
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.remind.NagScheduler
import com.bradelor.ordo.remind.ReminderScheduler

internal suspend fun deleteTaskWork(id: Long, model: TaskEditViewModel): Boolean {
        val ids = mutableListOf<Long>()

        for (sub in ServiceLocator.repo.queryChildren(id)) {
            ReminderScheduler.cancel(model.getApplication<Application>(), sub)
            NagScheduler.stop(model.getApplication<Application>(), ServiceLocator.repo, sub)
            ServiceLocator.repo.delete(sub.id)
            ids += sub.id
        }

        // If the task row is already missing, the scheduling cleanup is skipped, but delete and
        // tag clearing still run with its id.
        ServiceLocator.repo.queryById(id)?.let { it ->
            ReminderScheduler.cancel(model.getApplication<Application>(), it)
            NagScheduler.stop(model.getApplication<Application>(), ServiceLocator.repo, it)
        }
        ServiceLocator.repo.delete(id)
        ids += id

        // For example, a task with two children passes three ids, children first and the parent
        // last.
        return ServiceLocator.repo.clearTaskTags(ids)
}
