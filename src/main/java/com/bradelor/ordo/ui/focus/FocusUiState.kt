/*
 * Immutable snapshot of the focus screen: timer figures, planned minutes, linked task, today's
 * totals and an optional message.
 */
package com.bradelor.ordo.ui.focus

import com.bradelor.ordo.core.FOCUS_DEFAULT_MINUTES

data class FocusUiState(
    val loading: Boolean = true,
    val state: String = "idle",
    val remainMs: Long = 0,
    val elapsedMs: Long = 0,
    val progress: Float = 0f,
    val planMinutes: Int = FOCUS_DEFAULT_MINUTES,
    val taskId: Long = 0L,
    val taskTitle: String = "",
    val todaySessions: Int = 0,
    val todayMinutes: Int = 0,
    val toast: String? = null,
) {
    /**
     * True only for "running" or "paused"; any other state string reads as inactive.
     */
    val active: Boolean get() = state == "running" || state == "paused"
}
