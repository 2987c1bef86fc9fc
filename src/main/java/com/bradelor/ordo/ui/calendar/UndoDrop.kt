/*
 * Restores a task's due time and all-day flag from the values saved on the view model, then
 * resyncs its reminders; a missing task or a failed update returns before any scheduling.
 */
package com.bradelor.ordo.ui.calendar

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.remind.NagScheduler
import com.bradelor.ordo.remind.ReminderScheduler

suspend fun undoDrop(model: CalendarViewModel, id: Long, now: Long) {
    val t = ServiceLocator.repo.queryById(id) ?: return
    t.dueAt = model.undoOldDue
    t.isAllDay = model.undoOldAllDay
    t.updatedAt = now
    if (!ServiceLocator.repo.update(t)) return
    // Scheduler failures must not undo the restored due date.
    runCatching { ReminderScheduler.syncTask(model.getApplication(), t, now) }
    // Stores the reminder id the task holds after the reminder sync, even when that sync threw.
    ServiceLocator.repo.setReminderId(t.id, t.reminderId)
    runCatching { NagScheduler.syncTask(model.getApplication(), ServiceLocator.repo, t, now) }
}
