package com.bradelor.ordo.ui.today

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.bradelor.ordo.model.Task

internal class TodayTimelineItem(
  private val dayTasks: List<Task>,
  private val viewModel: TodayViewModel,
  private val onToast: (String) -> Unit,
  private val onOpenTask: (Long) -> Unit,
  private val state: State<TodayUiState>,
  private val timeblockMinutes: State<Int>,
) {
  @Composable
  operator fun invoke(item: LazyItemScope) {
    // remember(viewModel) keeps one drop callback until the model changes. The state is read twice
    // here, and categoryColors maps each category key to that category's color.
    TimelineSection(
      dayMillis = todayUiState(state).selectedDay,
      tasks = dayTasks,
      timeblockMinutes = todayTimeblockMinutes(timeblockMinutes),
      categoryColors = todayUiState(state).categories.mapValues { (_, c) -> c.color },
      onPlanDrop = remember(viewModel) { TodayViewModelTimeblockDrop(viewModel) },
      onToast = onToast,
      onOpenTask = onOpenTask,
    )
  }
}
