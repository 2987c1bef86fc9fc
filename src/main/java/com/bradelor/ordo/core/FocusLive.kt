/*
 * Holds a live focus session snapshot. The defaults give state "idle", default plan minutes,
 * zeroed times, FOCUS_REMIND_NONE as the reminder id, and notifications disabled.
 */
package com.bradelor.ordo.core

data class FocusLive(
    val state: String = "idle",
    val taskId: Long = 0,
    val planMinutes: Int = FOCUS_DEFAULT_MINUTES,
    val startAt: Long = 0,
    val endAt: Long = 0,
    val remainMs: Long = 0,
    val accruedMs: Long = 0,
    val runningSince: Long = 0,
    val reminderId: Int = FOCUS_REMIND_NONE,
    val notifyEnabled: Boolean = false,
)
