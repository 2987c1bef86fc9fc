/*
 * Deletes a task and its queried children, stopping each one's reminder and nag before deleting,
 * then clears tags for all ids at once.
 */
package com.bradelor.ordo.ui.edit

import android.app.Application
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.remind.NagScheduler
import com.bradelor.ordo.remind.ReminderScheduler

internal suspend fun TaskEditViewModel.deleteWithChildren(id: Long): Boolean {
    val ctx = getApplication<Application>()
    val repo = ServiceLocator.repo
    val deletedIds = ArrayList<Long>()
    repo.queryChildren(id).forEach {
        ReminderScheduler.cancel(ctx, it)
        NagScheduler.stop(ctx, repo, it)
        repo.delete(it.id)
        deletedIds += it.id
    }
    // A missing parent skips the cancelling, but its id is still deleted.
    repo.queryById(id)?.let {
        ReminderScheduler.cancel(ctx, it)
        NagScheduler.stop(ctx, repo, it)
    }
    repo.delete(id)
    deletedIds += id
    return repo.clearTaskTags(deletedIds)
}
