/*
 * Wraps DayHeaderRow as a Function2 value: invoke passes the captured week start, geometry,
 * density, scroll state and count on, together with the composer and int.
 */
package com.bradelor.ordo.ui.calendar

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composer
import com.bradelor.ordo.core.WeekGeo

class DayHeaderRowLambda(
    private val weekStart: Long,
    private val geo: WeekGeo,
    private val density: Float,
    private val scroll: ScrollState,
    private val count: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) = DayHeaderRow(weekStart, geo, density, scroll, count, p1, p2)
}
