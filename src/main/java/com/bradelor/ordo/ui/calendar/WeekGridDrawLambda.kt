/*
 * Holds the inputs for painting one week-grid cell, so the painting can later run against whatever
 * DrawScope is supplied.
 */
package com.bradelor.ordo.ui.calendar

import androidx.compose.ui.graphics.drawscope.DrawScope
import com.bradelor.ordo.core.WeekGeo
import com.bradelor.ordo.ui.theme.OrdoColors

@Suppress("CAST_NEVER_SUCCEEDS", "NAME_SHADOWING", "NOTHING_TO_INLINE", "UNCHECKED_CAST", "USELESS_CAST", "UNUSED_ANONYMOUS_PARAMETER", "UNUSED_EXPRESSION", "UNUSED_PARAMETER", "UNUSED_VARIABLE")
class WeekGridDrawLambda(
    private val geo: WeekGeo,
    private val dayCount: Int,
    private val colors: OrdoColors,
    private val rowIndex: Int,
    private val columnIndex: Int
) : Function1<DrawScope, Unit> {
    /**
     * Each invoke paints into the given scope, and rowIndex and columnIndex decide which cell is
     * drawn.
     */
    override operator fun invoke(drawScope: DrawScope) {
        drawWeekGridCell(
            geo = geo,
            dayCount = dayCount,
            colors = colors,
            rowIndex = rowIndex,
            columnIndex = columnIndex,
            drawScope = drawScope
        )
    }
}
