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
internal fun LazyItemScope.MineTaskItem(
    items: List<Task>,
    viewModel: MineViewModel,
    onOpenTask: (Task) -> Unit,
    stateDelegate: State<MineUiState>,
    index: Int,
) {
    // index must be within items, or this throws.
    val task = items[index]
    Box(modifier = Modifier.padding(top = 8.dp)) {
        // Read on every recomposition and not remembered, so any time-based text on the card only
        // refreshes when this item recomposes.
        val currentTime = System.currentTimeMillis()
        val repeatLabel = repeatLabelShort(task.repeatRule)
        val childProgressText = stateDelegate.value.childStats.childProgressText(task.id)
        // Tasks with no tag entry get an empty list.
        val tagsForTask = stateDelegate.value.tagChips[task.id] ?: emptyList()
        TaskCard(
            task,
            currentTime,
            0,
            repeatLabel,
            childProgressText,
            tagsForTask,
            viewModel::setCompleted,
            { openedTask ->
                viewModel.onTaskOpened(openedTask)
                // The view model records the opened task before the caller navigates away.
                onOpenTask(openedTask)
            },
            viewModel::startTimer,
            stateDelegate.value.categoryMap[task.categoryId],
            viewModel::addToToday,
        )
    }
}
