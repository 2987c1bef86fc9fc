/*
 * Immutable quadrant screen state holding the loading flag, time, task list, done-task filter,
 * undo banner text and optional toast.
 */
package com.bradelor.ordo.ui.quad

import com.bradelor.ordo.model.Task

data class QuadrantUiState(
    val loading: Boolean = true,
    val now: Long = 0L,
    val tasks: List<Task> = emptyList(),
    val tick: Int = 0,
    val showDone: Boolean = false,
    val undoVisible: Boolean = false,
    val undoText: String = "",
    val toast: String? = null,
)
