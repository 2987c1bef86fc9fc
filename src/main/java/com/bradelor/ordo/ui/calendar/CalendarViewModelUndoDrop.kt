/*
 * Restores a task's due time and all-day flag from the view model's saved undo values and saves
 * it, then resyncs reminders and nags. A missing task or a failed update ends it without changes.
 */
package com.bradelor.ordo.ui.calendar

import android.app.Application
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.remind.NagScheduler
import com.bradelor.ordo.remind.ReminderScheduler

internal suspend fun CalendarViewModel.undoDrop(id: Long, now: Long) {
    val t = ServiceLocator.repo.queryById(id) ?: return
    t.dueAt = undoOldDue; t.isAllDay = undoOldAllDay; t.updatedAt = now
    if (!ServiceLocator.repo.update(t)) return
    // Scheduling failures must not abort the undo
    try {
        ReminderScheduler.syncTask(getApplication<Application>(), t, now)
    } catch (e: Throwable) {
    }
    // Stores t.reminderId as it stands after the reminder sync, whether or not that sync threw.
    ServiceLocator.repo.setReminderId(t.id, t.reminderId)
    try {
        NagScheduler.syncTask(getApplication<Application>(), ServiceLocator.repo, t, now)
    } catch (e: Throwable) {
    }
}
