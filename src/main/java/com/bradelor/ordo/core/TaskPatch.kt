/*
 * Carries a task id with new due time, all-day flag, start.
 */
package com.bradelor.ordo.core

data class TaskPatch(
    val taskId: Long,
    val dueAt: Long,
    val isAllDay: Boolean,
    val startAt: Long = 0L,
)
