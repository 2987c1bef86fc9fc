/*
 * Renders one habit row as a lazy list item inside a swipe-to-dismiss box, where a confirmed
 * end-to-start swipe deletes the habit and then reloads the list. The done-today flag and streak
 * for the row are looked up from the UI state by habit id.
 */
package com.bradelor.ordo.ui.habit

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import com.bradelor.ordo.model.Habit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun LazyItemScope.HabitItemContent(
    index: Int,
    items: List<Habit>,
    state: HabitUiState,
    viewModel: HabitViewModel,
) {
    val habit = items[index]
    val scope = rememberCoroutineScope()
    // Start-to-end swipes are disabled, so only end-to-start swipes reveal DeleteBg and delete the
    // habit.
    SwipeToDismissBox(
        state = rememberSwipeToDismissBoxState(confirmValueChange = {
            if (it == SwipeToDismissBoxValue.EndToStart) {
                // The delete runs on the IO dispatcher, and reload runs only after it returns, so
                // the reloaded list no longer holds the habit.
                scope.launch { withContext(Dispatchers.IO) { viewModel.deleteEditing(habit.id) }; viewModel.reload() }
            }
            true
        }),
        backgroundContent = { DeleteBg() },
        enableDismissFromStartToEnd = false,
    ) {
        HabitRow(
            habit = habit,
            isDoneToday = doneOf(state, habit.id),
            streakDays = streakOf(state, habit.id),
            onToggleToday = { viewModel.toggle(habit.id) },
            onEdit = { viewModel.openEdit(habit) },
        )
    }
}
