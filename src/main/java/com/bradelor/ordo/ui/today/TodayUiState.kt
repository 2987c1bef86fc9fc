/*
 * Holds one immutable snapshot of the Today screen: loading and error, the week strip and chosen
 * day, grouped tasks with tag chips and categories keyed by Long, quick-add input, toast and undo
 * prompts, a plan queue with cursor, multi-select ids and home tiles.
 */
package com.bradelor.ordo.ui.today

import com.bradelor.ordo.core.DayGroup
import com.bradelor.ordo.core.HomeTiles
import com.bradelor.ordo.model.ChildStat
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.model.TaskCategory
import com.bradelor.ordo.ui.common.UndoPrompt

/**
 * Every field has a default, so TodayUiState() builds an empty state, and equality compares all
 * fields, so changing any single field, even tick, yields an unequal state.
 */
data class TodayUiState(
    val loading: Boolean = false,
    val error: String? = null,

    val now: Long = 0L,
    val weekDays: List<Long> = emptyList(),
    val selectedDay: Long = 0L,

    val groups: List<DayGroup> = emptyList(),
    val blockTasks: List<Task> = emptyList(),
    val childStats: List<ChildStat> = emptyList(),
    val tagChips: Map<Long, List<String>> = emptyMap(),
    val categories: Map<Long, TaskCategory> = emptyMap(),

    val quickText: String = "",
    val quickBusy: Boolean = false,

    val toast: String? = null,
    val undo: UndoPrompt? = null,

    val tick: Int = 0,

    val planCount: Int = 0,
    val planQueue: List<Task> = emptyList(),
    val planCursor: Int = 0,
    val planOpen: Boolean = false,
    val planBusy: Boolean = false,

    val selectMode: Boolean = false,
    val selectedIds: Set<Long> = emptySet(),

    val tiles: HomeTiles = HomeTiles(),
    val reviewedToday: Boolean = false,
)
