package com.bradelor.ordo.ui.today

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bradelor.ordo.core.repeatLabelShort
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.model.TaskCategory
import com.bradelor.ordo.ui.components.TaskCard
import com.bradelor.ordo.ui.components.childProgressText

/**
 * Lists the given tasks as horizontally padded task cards, reading the
 * current screen state anew for each card.
 */
internal fun LazyListScope.todayTabItemContent(
  tasks: List<Task>,
  now: Long,
  viewModel: TodayViewModel,
  onOpenTask: (Task) -> Unit,
  stateDelegate: State<TodayUiState>,
) {
  items(tasks) { task ->
    Box(
      modifier = Modifier.padding(horizontal = 16.dp),
      contentAlignment = Alignment.TopStart,
    ) {
      // The state is read here, inside each card's content, so a change to it recomposes the cards
      // that read it. A tick change alone is enough to redraw every card.
      val tick: Int = stateDelegate.value.tick
      val repeatLabel: String = repeatLabelShort(task.repeatRule)
      val progressText: String?
          = childProgressText(stateDelegate.value.childStats, task.id)
      // A task with no entry in the tag map gets an empty list, never null.
      val tagLabels: List<String> = stateDelegate.value.tagChips.get(task.id).orEmpty()
      // A category id with no entry in the map yields null, which is passed on as is.
      val effectiveCategory: TaskCategory? = stateDelegate.value.categories.get(task.categoryId)
      val isSelectMode: Boolean = stateDelegate.value.selectMode
      val isSelected: Boolean = stateDelegate.value.selectedIds.contains(task.id)
      TaskCard(
          task = task,
          now = now,
          tick = tick,
          repeatLabel = repeatLabel,
          progressText = progressText,
          tagLabels = tagLabels,
          onLongPress = viewModel::enterSelectMode,
          onTap = onOpenTask,
          onServerTap = viewModel::toggleServerSelected,
          effectiveCategory = effectiveCategory,
          onToggleDone = viewModel::toggleDone,
          isSelectMode = isSelectMode,
          isSelected = isSelected,
          onToggleSelected = viewModel::toggleSelected,
          onClearSelection = viewModel::clearSelection,
          onReorder = viewModel::reorderTasks,
        )
    }
  }
}
