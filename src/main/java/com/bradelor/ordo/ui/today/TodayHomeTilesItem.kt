package com.bradelor.ordo.ui.today

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.UiPrefs

internal class TodayHomeTilesItem(
  private val prefs: UiPrefs,
  private val onOpenTask: (Long) -> Unit,
  private val onOpenAnnivs: (Boolean) -> Unit,
  private val state: State<TodayUiState>,
) {
  @Composable
  operator fun invoke(item: LazyItemScope) {
    // The toggle writes the inverse of prefs.homeTilesCollapsed into ServiceLocator.settings.
    // Opening anniversaries from the tiles always passes false.
    HomeTilesSection(
      tiles = todayUiState(state).tiles,
      collapsed = prefs.homeTilesCollapsed,
      onToggleCollapsed = { ServiceLocator.settings.homeTilesCollapsed = !prefs.homeTilesCollapsed },
      onOpenTask = onOpenTask,
      onOpenAnnivs = { onOpenAnnivs(false) },
    )
  }
}
