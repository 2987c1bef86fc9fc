package com.bradelor.ordo.ui.today

import androidx.compose.runtime.Composable
import com.bradelor.ordo.ui.habit.HabitTodayCard

/**
 * The habit check-in item of [TodayTab]'s list; both callbacks are passed through unchanged.
 */
@Composable
internal fun TodayHabit(
  onOpenHabits: () -> Unit,
  onToast: (String) -> Unit,
) {
  HabitTodayCard(onOpenAll = onOpenHabits, onToast = onToast)
}
