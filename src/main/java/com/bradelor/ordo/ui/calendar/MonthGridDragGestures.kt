/*
 * Lets the user drag a task chip from one month-grid cell to another and turns the drop into a
 * reschedule plan. At drag start the touch point is mapped to a cell and a chip row. A blocked
 * task only reports its reason through onBlocked. Otherwise the task and its origin go into the
 * shared MonthDragContext, and the Compose states that drive the ghost overlay are set. Each move
 * shifts the ghost and re-hit-tests the target cell. End resolves a MonthDropPlan from the origin
 * and target days and hands it to onDrop. Cancel only clears the state.
 */
package com.bradelor.ordo.ui.calendar

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.bradelor.ordo.core.MONTH_COLS
import com.bradelor.ordo.core.MONTH_MAX_CHIPS
import com.bradelor.ordo.core.cellDay
import com.bradelor.ordo.core.chipIndexOf
import com.bradelor.ordo.core.hitMonthCell
import com.bradelor.ordo.core.monthDragBlockReason
import com.bradelor.ordo.core.resolveMonthDrop
import com.bradelor.ordo.core.MonthDropPlan
import com.bradelor.ordo.model.Task

internal suspend fun PointerInputScope.monthGridDragGestures(
    density: Float,
    gridLeft: Double,
    gridRight: Double,
    cells: List<Long>,
    chips: Map<Long, List<Task>>,
    onBlocked: (String) -> Unit,
    drag: MonthDragContext,
    dragTitle: MutableState<String>,
    dragTaskId: MutableState<Long>,
    targetIndex: MutableState<Int>,
    ghostX: MutableFloatState,
    ghostY: MutableFloatState,
    dragActive: MutableState<Boolean>,
    onDrop: (Long, MonthDropPlan) -> Unit,
) {
    // Pointer offsets are divided by the density before hit-testing the grid.
    detectDragGestures(
        onDragStart = { offset ->
            val x = (offset.x / density).toDouble()
            val y = (offset.y / density).toDouble()
            val index = hitMonthCell(x, y, gridLeft, 0.0, gridRight, 56.0)
            val chipList = chips[cellDay(cells, index)] ?: emptyList()
            val localY = y - index / MONTH_COLS * 56.0
            val ci = chipIndexOf(localY, 24.0, 13.0, minOf(chipList.size, MONTH_MAX_CHIPS))
            if (index >= 0 && ci >= 0) {
                // This line runs only when both the cell hit and the chip hit are non-negative,
                // and ci was computed against min(chipList.size, MONTH_MAX_CHIPS) rows.
                val task = chipList[ci]
                val reason = monthDragBlockReason(task)
                // An empty string means the drag is allowed. With a reason, nothing is stored and
                // dragActive stays false, so onDrag ignores the rest of the gesture.
                if (reason != "") {
                    onBlocked(reason)
                } else {
                    // onDragEnd reads the task and the origin from here. Because targetIndex
                    // starts at the origin, a release without movement resolves with fromDay equal
                    // to toDay.
                    drag.task = task
                    drag.fromIndex = index
                    dragTitle.value = task.title
                    dragTaskId.value = task.id
                    targetIndex.value = index
                    // The ghost starts at the touch point in dp, the same units hitMonthCell
                    // expects.
                    ghostX.floatValue = x.toFloat()
                    ghostY.floatValue = y.toFloat()
                    dragActive.value = true
                }
            }
        },
        onDragEnd = {
            val task = drag.task
            val fromDay = cellDay(cells, drag.fromIndex)
            val toDay = cellDay(cells, targetIndex.value)
            dragActive.value = false
            dragTaskId.value = 0L
            targetIndex.value = -1
            drag.task = null
            drag.fromIndex = -1
            if (task != null) onDrop(task.id, resolveMonthDrop(task, fromDay, toDay))
        },
        onDragCancel = {
            dragActive.value = false
            dragTaskId.value = 0L
            targetIndex.value = -1
            drag.task = null
            drag.fromIndex = -1
        },
        onDrag = { change, pan ->
            if (dragActive.value) {
                // Consuming marks the movement as handled for other pointer handlers while a chip
                // is being dragged.
                change.consume()
                // Pan arrives in pixels, so a 30 px move at density 2 shifts the ghost by 15 dp.
                ghostX.floatValue = ghostX.floatValue + pan.x / density
                ghostY.floatValue = ghostY.floatValue + pan.y / density
                // The same left, top, right and 56.0 row height as on drag start keep the touch
                // point and the ghost on one grid geometry.
                targetIndex.value =
                    hitMonthCell(
                        ghostX.floatValue.toDouble(),
                        ghostY.floatValue.toDouble(),
                        gridLeft,
                        0.0,
                        gridRight,
                        56.0,
                    )
            }
        },
    )
}
