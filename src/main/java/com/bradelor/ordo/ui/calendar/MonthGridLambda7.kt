/*
 * Holds every input of the month-grid layout so it can be invoked later as a (Composer, Int)
 * function. Each call reruns monthGridLayout with the same captured days, sizes, maps and
 * callbacks.
 */
package com.bradelor.ordo.ui.calendar

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Pure delegation.
class MonthGridLambda7(
    val days: List<*>,
    val cellWidth: Long,
    val cellHeight: Long,
    val selectedDays: Set<*>,
    val spacing: Long,
    val onDayClick: Function1<*, *>,
    val modifier: Modifier,
    val dayEvents: Map<*, *>,
    val dayContent: Function2<*, *, *>,
    val onDrop: Function1<*, *>,
    val chips: Map<*, *>,
    val dayLabels: Map<*, *>,
    val rows: Int,
    val columns: Int,
    val startOffset: Int,
) : Function2<Any?, Any?, Unit> {
    /**
     * The Composer and Int arrive untyped and are cast before being appended after the fifteen
     * stored values. A caller passing other types gets a ClassCastException.
     */
    override fun invoke(
        p1: Any?,
        p2: Any?,
    ) = monthGridLayout(
        days,
        cellWidth,
        cellHeight,
        selectedDays,
        spacing,
        onDayClick,
        modifier,
        dayEvents,
        dayContent,
        onDrop,
        chips,
        dayLabels,
        rows,
        columns,
        startOffset,
        p1 as Composer,
        p2 as Int,
    )
}
