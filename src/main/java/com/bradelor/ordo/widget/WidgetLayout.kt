package com.bradelor.ordo.widget

import com.bradelor.ordo.R

/**
 * Layout knob shared by every AppWidgetProvider that renders an Ordo widget.
 * Compact is the 2x2 shape, Wide is the 4x2 shape.
 */
enum class WidgetLayout(val layoutId: Int, val wide: Boolean) {
    /**
     * layoutId picks the resource; wide tells renderers which shape they fill.
     */
    COMPACT(R.layout.widget_progress_2x2, wide = false),
    WIDE(R.layout.widget_progress_4x2, wide = true),
}
