/*
 * Gathers the habit UI's data into one immutable value: loaded habits and today's items, heat
 * counts with week and month totals, the archive toggle, the editor's fields, and transient flags
 * such as busy and toast.
 */
package com.bradelor.ordo.ui.habit

import com.bradelor.ordo.model.Habit
import com.bradelor.ordo.model.HabitTodayItem

/**
 * Every field has a default, so HabitUiState() is an empty, not-loading state. As a data class it
 * can be updated with copy. The editor starts with an empty name, frequency kind "d", colour
 * "brand" and a reminder switched off at 7 * 60 = 420 minutes.
 */
data class HabitUiState(
    val loading: Boolean = false,
    val error: String? = null,

    val habits: List<Habit> = emptyList(),
    val todayItems: List<HabitTodayItem> = emptyList(),
    val heatCounts: List<Int> = emptyList(),
    val weekDone: Int = 0,
    val monthDone: Int = 0,
    val heatFrom: Long = 0L,
    val heatStamp: Int = 0,

    // archive
    val archivedOpen: Boolean = false,

    // editor
    val editing: Boolean = false,
    val editId: Long = 0L,
    val editName: String = "",
    val editFreqKind: String = "d",
    val editWeekdays: List<Int> = emptyList(),
    val editColor: String = "brand",
    val editRemindOn: Boolean = false,
    val editRemindMinutes: Int = 7 * 60,
    val editArchived: Boolean = false,
    val remindCount: Int = 0,
    val notifyBlocked: Boolean = false,

    val busy: Boolean = false,
    val toast: String? = null,
    val tick: Int = 0,
)
