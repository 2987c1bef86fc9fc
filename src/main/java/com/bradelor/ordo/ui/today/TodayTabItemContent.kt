/*
 * Renders one task of the Today screen as a card inset 16dp horizontally. It pulls the task's
 * display data out of the shared TodayUiState, mostly from maps and sets keyed by task id, and
 * routes the card's actions to TodayViewModel through wrapper objects.
 */
package com.bradelor.ordo.ui.today

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bradelor.ordo.core.repeatLabelShort
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.model.TaskCategory
import com.bradelor.ordo.ui.components.TaskCard
import com.bradelor.ordo.ui.components.childProgressText

/**
 * One task of [TodayTab]'s groups as a horizontally padded task card, reading the current screen
 * state for the card.
 */
@Composable
internal fun TaskItem(
  task: Task,
  now: Long,
  model: TodayViewModel,
  onOpenTask: (Long) -> Unit,
  state: TodayUiState,
) {
  Box(
    modifier = Modifier.padding(horizontal = 16.dp),
    contentAlignment = Alignment.TopStart,
  ) {
    val tick: Int = state.tick
    val repeatLabel: String = repeatLabelShort(task.repeatRule)
    val progressText: String = childProgressText(state.childStats, task.id)
    // A task with no entry in tagChips gets an empty list rather than null.
    val tagLabels: List<String> = state.tagChips.get(task.id).orEmpty()
    // This is null when the categories map has no entry for the task's categoryId, and the card
    // then receives no category.
    val effectiveCategory: TaskCategory? = state.categories.get(task.categoryId)
    val isSelectMode: Boolean = state.selectMode
    val isSelected: Boolean = state.selectedIds.contains(task.id)
    // Each callback wrapper is remembered with model as its key. The same instance is therefore
    // reused across recompositions and is rebuilt only when a different model is passed in.
    TaskCard(
      task = task,
      now = now,
      tick = tick,
      repeatLabel = repeatLabel,
      childProgress = progressText,
      tagNames = tagLabels,
      onToggle = remember(model) { TodayViewModelToggle(model) },
      onOpen = onOpenTask,
      onDelete = remember(model) { TodayViewModelDelete(model) },
      category = effectiveCategory,
      onMenuChoice = remember(model) { TodayViewModelReschedule(model) },
      selectMode = isSelectMode,
      selected = isSelected,
      onSelect = remember(model) { TodayViewModelToggleSelect(model) },
      onEnterSelect = remember(model) { TodayViewModelEnterSelectMode(model) },
      onRename = remember(model) { TodayViewModelRenameTitle(model) },
    )
  }
}
