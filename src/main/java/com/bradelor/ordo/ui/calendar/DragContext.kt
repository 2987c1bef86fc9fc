package com.bradelor.ordo.ui.calendar

import com.bradelor.ordo.core.ZONE_NONE
import com.bradelor.ordo.model.Task

/**
 * State of an in-progress calendar task drag.
 */
class DragContext {
    /**
     * Before any drag, task is null and srcDay is -1.
     */
    var task: Task? = null
    var offsetX: Double = 0.0
    var offsetY: Double = 0.0
    var srcZone: Int = ZONE_NONE
    var srcLeft: Double = 0.0          // source block left
    var srcTop: Double = 0.0           // source block top
    var srcDay: Int = -1               // source day column, -1 if none
    var scrollAtStart: Int = 0         // scroll position when the drag started
}

/**
 * State of an in-progress month-grid chip drag. Before any drag, task is null and both indexes
 * are -1.
 */
internal class MonthDragContext {
    var task: Task? = null
    var fromIndex: Int = -1 // cell the chip was picked up from
    var toIndex: Int = -1   // cell under the ghost, -1 if none
}
