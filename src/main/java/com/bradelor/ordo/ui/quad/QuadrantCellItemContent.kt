/*
 * Renders one task row of a quadrant cell's lazy list as a TaskCard. QuadrantCellItemContent
 * captures the list and the shared screen state, then hands the task at an index to
 * QuadrantTaskItem. QuadrantTaskItem reads per-task extras from the UI state and routes the card's
 * actions to the view model.
 */
package com.bradelor.ordo.ui.quad

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.bradelor.ordo.core.repeatLabelShort
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.ui.components.TaskCard
import com.bradelor.ordo.ui.components.childProgressText

/** Renders the task card for one row of a quadrant cell's list. */
private class QuadrantCellItemContent(
    private val items: List<Task>,
    private val now: Long,
    private val state: QuadrantBoardUiState,
    private val viewModel: QuadrantBoardViewModel,
    private val onOpenTask: (Long) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val task = items[index]
        QuadrantTaskItem(task, now, state, viewModel, onOpenTask)
    }
}

/** One task row of a quadrant cell. */
@Composable
internal fun QuadrantTaskItem(
    task: Task,
    now: Long,
    state: QuadrantBoardUiState,
    model: QuadrantBoardViewModel,
    onOpenTask: (Long) -> Unit,
) {
    // A task with no tagChips entry gets an empty tag list.
    TaskCard(
        task = task,
        now = now,
        tick = state.tick,
        repeatLabel = repeatLabelShort(task.repeatRule),
        childProgress = childProgressText(state.childStats, task.id),
        tagNames = state.tagChips[task.id] ?: emptyList(),
        category = state.categories[task.categoryId],
        onToggle = model::toggle,
        onOpen = onOpenTask,
        onDelete = model::delete,
        onMenuChoice = model::reschedule,
    )
}
