package com.bradelor.ordo.ui.calendar

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.DropPlan
import com.bradelor.ordo.core.undoLabel
import com.bradelor.ordo.remind.NagScheduler
import com.bradelor.ordo.remind.ReminderScheduler
import kotlin.jvm.internal.Ref

/** Applies a drop plan to the task, recording undo state, and stores the undo label in [label]. */
internal suspend fun CalendarViewModel.dropTask(taskId: Long, plan: DropPlan, now: Long, label: Ref.ObjectRef<String>) {
    val task = ServiceLocator.repo.queryById(taskId) ?: return
    // Old due time and all-day flag are saved before the task changes, so undo can restore them.
    undoTaskId = task.id; undoOldDue = task.dueAt; undoOldAllDay = task.isAllDay
    task.dueAt = plan.dueAt; task.isAllDay = plan.isAllDay; task.updatedAt = now
    // A failed update resets the undo id to 0 and leaves label unchanged.
    if (!ServiceLocator.repo.update(task)) { undoTaskId = 0; return }
    // Reminder and nag failures are ignored; the reminder id is stored either way.
    runCatching { ReminderScheduler.syncTask(getApplication(), task, now) }
    ServiceLocator.repo.setReminderId(task.id, task.reminderId)
    runCatching { NagScheduler.syncTask(getApplication(), ServiceLocator.repo, task, now) }
    label.element = undoLabel(plan, now)
}
