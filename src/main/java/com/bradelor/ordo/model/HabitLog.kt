/*
 * Log entry tying a habit id to a day start and completion time.
 */
package com.bradelor.ordo.model

data class HabitLog(
    val habitId: Long,
    val dayStart: Long,
    val doneAt: Long,
)
