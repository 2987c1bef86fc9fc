/*
 * Returns loadWeek's result, which shares the DaySnapshot type with day loading.
 */
package com.bradelor.ordo.ui.calendar

internal class WeekLoader(private val model: CalendarViewModel) {
    suspend operator fun invoke(): CalendarViewModel.DaySnapshot = model.loadWeek()
}
