package com.bradelor.ordo.ui.today

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.bradelor.ordo.ui.habit.HabitTodayCard

internal class TodayHabitCardItem(
  private val onOpenHabits: () -> Unit,
  private val onToast: (String) -> Unit,
) {
  /**
   * The item scope goes unused, and both callbacks are passed through unchanged.
   */
  @Composable
  operator fun invoke(item: LazyItemScope) {
    HabitTodayCard(onOpenHabits = onOpenHabits, onToast = onToast)
  }
}
