/*
 * Suspends while it calls the view model's loadWeek and returns whatever that call returns.
 */
package com.bradelor.ordo.ui.calendar

internal suspend fun CalendarViewModel.reloadWeek() = loadWeek()
