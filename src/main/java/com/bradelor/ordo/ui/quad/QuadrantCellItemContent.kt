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
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws; the receiver scope is not
        // used.
        val task = items[index]
        // A task with no tagChips entry gets an empty tag list rather than null; toggle, delete
        // and reschedule go to the view model.
        TaskCard(
            task = task,
            now = now,
            tick = state.tick,
            repeatLabel = repeatLabelShort(task.repeatRule),
            childProgress = state.childStats.childProgressText(task.id),
            tags = state.tagChips[task.id] ?: emptyList(),
            category = state.categories[task.categoryId],
            onToggle = viewModel::toggle,
            onClick = onOpenTask,
            onDelete = viewModel::delete,
            onReschedule = viewModel::reschedule,
        )
    }
}
