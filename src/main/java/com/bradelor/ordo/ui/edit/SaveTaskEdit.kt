/*
 * Saves a task edit from the UI state. It reuses the stored task or starts an empty one, copies
 * the edited fields onto it and writes it on the IO dispatcher. After a successful write it syncs
 * the reminder, stores the reminder id, starts or stops the urgency nag, replaces the tags, clears
 * the saving flag and calls onDone. A failed write shows a toast and stops there.
 */
package com.bradelor.ordo.ui.edit

import android.app.Application
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.startAtForDueOnly
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.model.createEmptyTask
import com.bradelor.ordo.remind.ReminderScheduler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Writes the edited task, then syncs its reminder, urgency nag and tags.
 */
internal suspend fun saveTaskEdit(
    current: TaskEditUiState,
    model: TaskEditViewModel,
    onDone: () -> Unit,
) {
    val now = System.currentTimeMillis()
    // An id above zero means an existing task; if loadDraft returns null, a fresh empty task
    // stamped with now is used instead.
    val draft: Task = (if (current.taskId > 0) {
        withContext(Dispatchers.IO) { loadDraft(current) }
    } else null)
        ?: createEmptyTask(now)

    // A dueAt of zero or less means no date, so the date-dependent fields are reset: all-day
    // becomes false, remindMinutes -1 and repeatRule empty.
    val hasDate = current.dueAt > 0L
    draft.title = current.title.trim()
    draft.note = current.note
    draft.dueAt = current.dueAt
    @Suppress("IfThenToElvis")
    draft.isAllDay = if (hasDate) current.isAllDay else false
    draft.startAt = startAtForDueOnly(current.startAt, current.dueAt, draft.isAllDay, ServiceLocator.settings.timeblockMinutes.value)
    @Suppress("IfThenToElvis")
    draft.remindMinutes = if (hasDate) current.remindMinutes else -1
    @Suppress("IfThenToElvis")
    draft.nagMinutes = if (hasDate && draft.remindMinutes != -1) current.nagMinutes else 0
    // Preserve the parent/child relationship.
    draft.parentId = current.parentId
    draft.repeatRule = if (hasDate) current.repeatRule else ""
    draft.priority = current.priority
    draft.category = current.category
    draft.categoryId = current.categoryId
    draft.updatedAt = now

    val saved = withContext(Dispatchers.IO) { saveTask(current, draft, now) }
    if (!saved) {
        model._state.update { it.copy(saving = false, toast = "保存失败") }
        return
    }
    // A reminder failure is reported but does not undo the save.
    try {
        val outcome = ReminderScheduler.syncTask(model.getApplication<Application>(), draft, now)
        if (!outcome.ok && !outcome.skipped) {
            model._state.update {
                it.copy(toast = "提醒未能设置（任务已保存）")
            }
        }
    } catch (e: Throwable) {
        model._state.update {
            it.copy(toast = "提醒未能设置（任务已保存）")
        }
    }
    // Stores the draft's reminderId after the sync attempt, even when that attempt failed.
    ServiceLocator.repo.setReminderId(draft.id, draft.reminderId)
    // Urgency nag
    try {
        // A nag runs only with both a reminder and a date; otherwise it is stopped, and any error
        // is ignored.
        if (draft.remindMinutes != -1 && draft.dueAt > 0L)
            com.bradelor.ordo.remind.NagScheduler.syncTask(model.getApplication<Application>(), ServiceLocator.repo, draft, now)
        else
            com.bradelor.ordo.remind.NagScheduler.stop(model.getApplication<Application>(), ServiceLocator.repo, draft)
    } catch (_: Throwable) {}
    // Tags sync
    ServiceLocator.repo.setTaskTags(draft.id, current.tagNames, now)
    model._state.update { it.copy(saving = false) }
    onDone()
}
