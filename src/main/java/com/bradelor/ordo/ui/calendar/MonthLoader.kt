/*
 * Suspending callable that returns the view model's loadMonth snapshot unchanged.
 */
package com.bradelor.ordo.ui.calendar

internal class MonthLoader(private val model: CalendarViewModel) {
    suspend operator fun invoke(): CalendarViewModel.MonthSnapshot = model.loadMonth()
}
