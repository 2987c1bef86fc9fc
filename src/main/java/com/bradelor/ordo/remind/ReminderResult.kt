/*
 * Outcome of a reminder operation: success, skip flag, id and message.
 */
package com.bradelor.ordo.remind

data class ReminderResult(
    val ok: Boolean,
    val skipped: Boolean,
    val reminderId: Int,
    val message: String
)
