package com.bradelor.ordo.ui.today

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.bradelor.ordo.model.Task

/** The timeline item of [TodayTab]'s list. */
@Composable
internal fun TodayTimeline(
  dayTasks: List<Task>,
  viewModel: TodayViewModel,
  onToast: (String) -> Unit,
  onOpenTask: (Long) -> Unit,
  state: TodayUiState,
  timeblockMinutes: Int,
) {
  // remember(viewModel) keeps one drop callback until the model changes, and categoryColors maps
  // each category key to that category's color.
  TimelineSection(
    day = state.selectedDay,
    tasks = dayTasks,
    defaultMinutes = timeblockMinutes,
    categoryColors = state.categories.mapValues { (_, c) -> c.color },
    onDrop = remember(viewModel) { TodayViewModelTimeblockDrop(viewModel) },
    onBlocked = onToast,
    onOpen = onOpenTask,
  )
}
