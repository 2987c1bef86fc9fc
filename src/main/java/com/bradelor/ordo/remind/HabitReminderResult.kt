/*
 * Result holder for habit reminder scheduling: flags, reminder id, and message.
 */
package com.bradelor.ordo.remind

data class HabitReminderResult(
    val ok: Boolean,
    val skipped: Boolean,
    val reminderId: Int,
    val message: String,
)
