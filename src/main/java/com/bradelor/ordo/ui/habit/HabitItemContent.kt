package com.bradelor.ordo.ui.habit

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import com.bradelor.ordo.model.Habit

@Composable
internal fun LazyItemScope.HabitItemContent(
    index: Int,
    items: List<Habit>,
    state: HabitUiState,
    viewModel: HabitViewModel,
) {
    val habit = items[index]
    // Start-to-end swipes are disabled, so only end-to-start swipes reveal DeleteBg.
    SwipeToDismissBox(
        state = rememberSwipeToDismissBoxState(),
        backgroundContent = { DeleteBg() },
        enableDismissFromStartToEnd = false,
    ) {
        // Done and streak values are looked up by habit id in state.
        HabitRow(
            habit = habit,
            isDoneToday = doneOf(state, habit.id),
            streakDays = streakOf(state, habit.id),
            onToggleToday = { viewModel.toggle(habit.id) },
            onEdit = { viewModel.openEdit(habit) },
        )
    }
}
