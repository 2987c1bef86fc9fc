package com.bradelor.ordo.core

/**
 * Result of completing a task.
 *
 * [done] says whether the task is finished; [nextDueAt] is the next due time for a repeating task;
 * [wasRepeat] marks a repeating task; [reminderFailedIds] carries the ids whose reminders failed.
 */
data class CompleteResult(
    val ok: Boolean,
    val done: Boolean,
    val nextDueAt: Long,
    val newTaskId: Long,
    val message: String,
    val wasRepeat: Boolean,
    val reminderFailedIds: List<Long>,
)
