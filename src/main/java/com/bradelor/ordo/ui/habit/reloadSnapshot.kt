/*
 * Delegates to loadSnapshot with the same day value, adding no logic.
 */
package com.bradelor.ordo.ui.habit

internal suspend fun HabitViewModel.reloadSnapshot(today: Long): HabitViewModel.Snapshot = loadSnapshot(today)
