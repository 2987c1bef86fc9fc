/*
 * Applies a reschedule choice to a task via applyRescheduleChoice, handing it the view model's
 * Application and shared repository; the reference time comes from the caller rather than the
 * system clock.
 */
package com.bradelor.ordo.ui.list

import android.app.Application
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.ui.common.TaskMenuChoice
import com.bradelor.ordo.ui.common.applyRescheduleChoice

/**
 * Applies a [TaskMenuChoice] and returns the resulting message.
 */
internal suspend fun rescheduleMessage(
    model: ListViewModel,
    id: Long,
    choice: TaskMenuChoice,
    now: Long,
): String {
    val app = model.getApplication<Application>()
    val repo = ServiceLocator.repo
    return applyRescheduleChoice(app, repo, id, choice, now)
}
