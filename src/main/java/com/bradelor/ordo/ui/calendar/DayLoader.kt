/*
 * Suspending callable that returns the view model's loadDay snapshot, adding nothing itself.
 */
package com.bradelor.ordo.ui.calendar

internal class DayLoader(private val model: CalendarViewModel) {
    suspend operator fun invoke(): CalendarViewModel.DaySnapshot = model.loadDay()
}
