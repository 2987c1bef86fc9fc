/*
 * Forwards the given day straight to loadToday and returns its list.
 */
package com.bradelor.ordo.ui.habit

import com.bradelor.ordo.model.HabitTodayItem

internal suspend fun HabitViewModel.reloadTodayItems(today: Long): List<HabitTodayItem> =
    loadToday(today)
