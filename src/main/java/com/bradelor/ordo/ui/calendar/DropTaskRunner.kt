/*
 * Moves one task to a drop plan's due time and all-day flag, saves it, then resyncs its reminder
 * and nag schedules. Its prior due time and all-day flag are recorded on the view model for undo.
 * The caller gets the result only through labelRef, which stays unchanged when the task is missing
 * or the save fails.
 */
package com.bradelor.ordo.ui.calendar

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.DropPlan
import com.bradelor.ordo.core.undoLabel
import com.bradelor.ordo.remind.NagScheduler
import com.bradelor.ordo.remind.ReminderScheduler

import kotlin.jvm.internal.Ref

internal class DropTaskRunner(
    private val taskId: Long,
    private val model: CalendarViewModel,
    private val plan: DropPlan,
    private val now: Long,
    private val labelRef: Ref.ObjectRef<String?>,
) {
    suspend operator fun invoke() {
        val repo = ServiceLocator.repo
        val task = repo.queryById(taskId) ?: return
        // These are captured before the task is changed below, so they hold the values from before
        // the drop.
        model.undoTaskId = task.id
        model.undoOldDue = task.dueAt
        model.undoOldAllDay = task.isAllDay
        task.dueAt = plan.dueAt
        task.isAllDay = plan.isAllDay
        task.updatedAt = now
        if (!repo.update(task)) {
            model.undoTaskId = 0L
            return
        }
        // Scheduling failures are ignored; the reminder id is stored either way.
        runCatching { ReminderScheduler.syncTask(model.getApplication(), task, now) }
        repo.setReminderId(task.id, task.reminderId)
        runCatching {
            NagScheduler.syncTask(
                model.getApplication(),
                repo,
                task,
                now
            )
        }
        // Set last, so a label exists only after a successful save.
        labelRef.element = undoLabel(plan, now)
    }
}
