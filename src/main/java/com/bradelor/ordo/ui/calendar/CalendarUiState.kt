package com.bradelor.ordo.ui.calendar

import com.bradelor.ordo.model.ChildStat
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.ui.common.UndoPrompt

/**
 * Every field has a default, so CalendarUiState() is a valid starting state: not loading, no
 * error, no toast, no pending delete, and empty collections. As a data class, equality compares
 * every field, including one-shot values such as toast.
 */
data class CalendarUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val now: Long = 0L,
    val anchor: Long = 0L,
    val cells: List<Long> = emptyList(),
    val selectedDay: Long = 0L,
    val dayTasks: List<Task> = emptyList(),
    // days that should show a dot
    val marked: Set<Long> = emptySet(),
    // date -> tasks shown as chips on that day
    val monthChips: Map<Long, List<Task>> = emptyMap(),
    // breakdown of the selected day's tasks; empty → strip hidden.
    val childStats: List<ChildStat> = emptyList(),
    // ordered user tags per day
    val tagChips: Map<Long, List<String>> = emptyMap(),
    // one-shot user-feedback line the screen shows as a toast. Non-null = text to show.
    val toast: String? = null,
    val tick: Int = 0,
    val mode: Int = 0, // calendar view mode
    val weekStart: Long = 0L, // start of the week shown in week mode
    val weekTasks: List<Task> = emptyList(), // tasks for the week strip
    val categoryColors: Map<Long, String> = emptyMap(), // category id → colour
    // [undoText] != null = pending delete.
    val undoText: String? = null,
    // focus score per day
    val focusLevels: Map<Long, Int> = emptyMap(),
    // 24 节气 (Solar Terms) per day. Absent key = a normal day.
    val jieqi: Map<Long, String> = emptyMap(),
    // Non-null = pending delete awaiting undo.
    val undo: UndoPrompt? = null,
)
