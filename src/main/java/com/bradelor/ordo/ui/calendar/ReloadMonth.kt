/*
 * Suspends while it calls the view model's loadMonth and returns whatever that call returns.
 */
package com.bradelor.ordo.ui.calendar

internal suspend fun CalendarViewModel.reloadMonth() = loadMonth()
