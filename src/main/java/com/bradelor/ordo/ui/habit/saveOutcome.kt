/*
 * Passes the original state and edited fields unchanged to persist, returning its outcome.
 */
package com.bradelor.ordo.ui.habit

internal suspend fun HabitViewModel.saveOutcome(
    original: HabitUiState,
    name: String,
    freq: String,
    remindMin: Int,
    today: Long,
): HabitViewModel.PersistOutcome = persist(original, name, freq, remindMin, today)
