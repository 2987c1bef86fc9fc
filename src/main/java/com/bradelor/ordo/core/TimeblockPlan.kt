/*
 * Planned drop range with its clamped hour and minutes and an overlap flag.
 */
package com.bradelor.ordo.core

data class TimeblockPlan(
    val startAt: Long,
    val dueAt: Long,
    val isAllDay: Boolean = false,
    val overlaps: Boolean = false,
    val hour: Int = TIMEBLOCK_HOUR_MIN,
    val minutes: Int = TIMEBLOCK_DEFAULT_MINUTES,
)
