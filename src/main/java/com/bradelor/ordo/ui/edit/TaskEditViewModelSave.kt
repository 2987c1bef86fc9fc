/*
 * Saves the edit form: reuses the stored task or an empty one, copies the form fields, writes it
 * on the IO dispatcher, then syncs reminder, nag and tags before clearing saving and calling
 * onDone.
 */
package com.bradelor.ordo.ui.edit

import android.app.Application
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.startAtForDueOnly
import com.bradelor.ordo.model.createEmptyTask
import com.bradelor.ordo.remind.NagScheduler
import com.bradelor.ordo.remind.ReminderScheduler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun TaskEditViewModel.saveTask(current: TaskEditUiState, onDone: () -> Unit) {
    val now = System.currentTimeMillis()
    val task = if (current.taskId > 0) {
        withContext(Dispatchers.IO) { ServiceLocator.repo.queryById(current.taskId) }
            ?: createEmptyTask(now)
    } else {
        createEmptyTask(now)
    }

    // The due time gates the other schedule fields: with dueAt 0, isAllDay becomes false,
    // remindMinutes -1, nagMinutes 0 and repeatRule empty.
    val hasDue = current.dueAt > 0L
    task.title = current.title.trim()
    task.note = current.note
    task.dueAt = current.dueAt
    task.isAllDay = hasDue && current.isAllDay
    task.startAt = startAtForDueOnly(
        current.startAt, current.dueAt, task.isAllDay,
        ServiceLocator.settings.timeblockMinutes.value,
    )
    task.remindMinutes = if (hasDue) current.remindMinutes else -1
    // Nag only applies when there is a due time and the main reminder is set.
    task.nagMinutes = if (hasDue && task.remindMinutes != -1) current.nagMinutes else 0
    task.parentId = current.parentId
    task.repeatRule = if (hasDue) current.repeatRule else ""
    task.priority = current.priority
    task.category = current.category
    task.categoryId = current.categoryId
    task.updatedAt = now

    // Runs on the IO dispatcher; an insert succeeds only with a positive id, which is then set on
    // the task.
    val insertedOrUpdated = withContext(Dispatchers.IO) {
        if (current.taskId > 0) {
            ServiceLocator.repo.update(task)
        } else {
            task.createdAt = now
            val id = ServiceLocator.repo.insert(task)
            if (id > 0) {
                task.id = id
                true
            } else {
                false
            }
        }
    }
    // A failed write skips reminders and tags.
    if (!insertedOrUpdated) {
        _state.update { it.copy(saving = false, toast = "保存失败") }
        return
    }

    val app = getApplication<Application>()
    // A thrown sync or a result that is neither ok nor skipped shows the same toast; saving still
    // continues.
    runCatching { ReminderScheduler.syncTask(app, task, now) }
        .onFailure { _state.update { s -> s.copy(toast = "提醒未能设置（任务已保存）") } }
        .onSuccess { sync ->
            if (!sync.ok && !sync.skipped) {
                _state.update { s -> s.copy(toast = "提醒未能设置（任务已保存）") }
            }
        }
    // Persists whatever reminderId the task holds after the sync attempt, including when the sync
    // threw.
    ServiceLocator.repo.setReminderId(task.id, task.reminderId)

    // Nag failures are swallowed without any toast.
    runCatching {
        if (task.remindMinutes != -1 && task.dueAt > 0) {
            NagScheduler.syncTask(app, ServiceLocator.repo, task, now)
        } else {
            NagScheduler.stop(app, ServiceLocator.repo, task)
        }
    }

    // Tags are written last, with the same timestamp as the task's updatedAt.
    ServiceLocator.repo.setTaskTags(task.id, current.tagNames, now)
    _state.update { it.copy(saving = false) }
    onDone()
}
