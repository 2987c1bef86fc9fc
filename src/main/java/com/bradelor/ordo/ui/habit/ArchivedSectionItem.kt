/*
 * Shows archived habits in a lazy list item: whether it is expanded comes from the UI state, and
 * toggle and restore actions go to the view model.
 */
package com.bradelor.ordo.ui.habit

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.bradelor.ordo.model.Habit

@Composable
internal fun LazyItemScope.ArchivedSectionItem(
    archived: List<Habit>,
    state: HabitUiState,
    viewModel: HabitViewModel,
) {
    ArchivedBox(
        list = archived,
        expanded = state.archivedOpen,
        onToggle = viewModel::toggleArchived,
        onRestore = viewModel::restore,
    )
}
