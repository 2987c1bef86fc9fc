/*
 * Renders one task of a lazy list as a card with 8 dp of top spacing. Display details come from
 * the screen state, and card actions go to the view model. The caller passes the whole list and an
 * index.
 */
package com.bradelor.ordo.ui.mine

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bradelor.ordo.core.repeatLabelShort
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.ui.components.TaskCard
import com.bradelor.ordo.ui.components.childProgressText

@Composable
internal fun LazyItemScope.MineSheetTask(
    items: List<Task>,
    state: MineUiState,
    viewModel: MineViewModel,
    onOpenTask: (Long) -> Unit,
    index: Int,
) {
    // The index must lie within the list's bounds, or this lookup throws.
    val task = items[index]
    Box(modifier = Modifier.padding(top = 8.dp)) {
        // Read afresh on each recomposition, so the card's current time moves only when this item
        // recomposes.
        val currentTime = System.currentTimeMillis()
        val repeatLabel = repeatLabelShort(task.repeatRule)
        val childProgressText = childProgressText(state.childStats, task.id)
        // A task with no chip entry gets an empty list instead of null.
        val tagsForTask = state.tagChips[task.id] ?: emptyList()
        // Arguments are positional, so their order must match the card's parameters. The category
        // lookup can be null when the task's category is not in the map.
        TaskCard(
            task,
            currentTime,
            0,
            repeatLabel,
            childProgressText,
            tagsForTask,
            MineTabToggleSheetTask(viewModel),
            // The sheet closes before the caller navigates away.
            MineTabOpenSheetTask(viewModel, onOpenTask),
            MineTabDeleteSheetTask(viewModel),
            state.categoryMap[task.categoryId],
            viewModel::rescheduleSheetTask,
        )
    }
}
