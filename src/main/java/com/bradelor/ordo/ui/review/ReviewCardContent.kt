/*
 * Shows the review page's completed tasks: an empty-state line when there are none, then one row
 * per task whose uncheck action passes that task's id to the view model.
 */
package com.bradelor.ordo.ui.review

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.bradelor.ordo.model.Task

/** 复盘页的「今天完成」：已完成任务，可撤销保底。 */
class ReviewCardContent(
    private val viewModel: ReviewViewModel,
    private val state: State<ReviewUiState>,
) {
    @Composable
    fun ColumnScope.Content() {
        if (state.value.doneItems.isEmpty()) {
            EmptyLine("今天还没有勾掉的任务")
        }
        state.value.doneItems.forEach { task: Task ->
            val onUncheck = remember(viewModel, task) { { viewModel.uncheckDone(task.id) } }
            DoneRow(task, onUncheck)
        }
    }
}
