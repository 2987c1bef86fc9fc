/*
 * Renders one task row of a lazy list by index: MonthItemContent looks up the task in items and
 * passes it to DayTaskItem, which fills a TaskCard from the shared CalendarUiState and routes the
 * card's actions to the view model.
 */
package com.bradelor.ordo.ui.calendar

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.bradelor.ordo.core.repeatLabelShort
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.ui.components.TaskCard
import com.bradelor.ordo.ui.components.childProgressText

internal class MonthItemContent(
    private val items: List<Task>,
    private val now: Long,
    private val state: CalendarUiState,
    private val viewModel: CalendarViewModel,
    private val onOpenTask: (Task) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val task = items[index]
        // The Long the card passes to onOpenTask is ignored, and the captured task goes to the
        // outer callback instead.
        DayTaskItem(task, now, state, viewModel, onOpenTask = { onOpenTask(task) })
    }
}

/** One row of the selected day's task list. */
@Composable
internal fun DayTaskItem(
    task: Task,
    now: Long,
    state: CalendarUiState,
    model: CalendarViewModel,
    onOpenTask: (Long) -> Unit,
) {
    // A task with no entry in tagChips gets an empty tag list through orEmpty.
    TaskCard(
        task = task,
        now = now,
        tick = state.tick,
        repeatLabel = repeatLabelShort(task.repeatRule),
        childProgress = childProgressText(state.childStats, task.id),
        tagNames = state.tagChips[task.id].orEmpty(),
        onToggle = model::toggle,
        onOpen = onOpenTask,
        onDelete = model::delete,
        onMenuChoice = model::reschedule,
    )
}
