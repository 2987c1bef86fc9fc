/*
 * Shows the home tiles of the Today list, with collapsed state read from the given prefs.
 */
package com.bradelor.ordo.ui.today

import androidx.compose.runtime.Composable
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.UiPrefs

/** The home tiles item of [TodayTab]'s list. */
@Composable
internal fun TodayTiles(
  prefs: UiPrefs,
  onOpenTask: (Long) -> Unit,
  onOpenAnnivs: (Boolean) -> Unit,
  state: TodayUiState,
) {
  // Toggling writes the inverse of the passed prefs value to ServiceLocator.settings; countdowns
  // always open with false.
  HomeTilesSection(
    tiles = state.tiles,
    collapsed = prefs.homeTilesCollapsed,
    onToggleCollapse = { ServiceLocator.settings.homeTilesCollapsed = !prefs.homeTilesCollapsed },
    onOpenTask = onOpenTask,
    onOpenAnnivs = { onOpenAnnivs(false) },
  )
}
