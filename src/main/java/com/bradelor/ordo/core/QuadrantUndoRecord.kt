package com.bradelor.ordo.core

/** 撤销记录：仅恢复优先级与截止时间。 */
data class QuadrantUndoRecord(
    val taskId: Long,
    val fromPriority: Int,
    val fromDueAt: Long,
    val fromIsAllDay: Boolean
)
