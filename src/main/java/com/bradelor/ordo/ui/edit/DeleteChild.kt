/*
 * Removes one child task: its reminder and nag are stopped before its row is deleted, then its tag
 * links are cleared.
 */
package com.bradelor.ordo.ui.edit

import android.app.Application
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.remind.NagScheduler
import com.bradelor.ordo.remind.ReminderScheduler

suspend fun TaskEditViewModel.deleteChild(kid: Task): Boolean {
    val ctx = getApplication<Application>()
    ReminderScheduler.cancel(ctx, kid)
    NagScheduler.stop(ctx, ServiceLocator.repo, kid)
    ServiceLocator.repo.delete(kid.id)
    // The Boolean result comes straight from clearTaskTags.
    return ServiceLocator.repo.clearTaskTags(listOf(kid.id))
}
