/*
 * Suspends while it calls the view model's loadDay and returns whatever that call returns.
 */
package com.bradelor.ordo.ui.calendar

internal suspend fun CalendarViewModel.reloadDay() = loadDay()
