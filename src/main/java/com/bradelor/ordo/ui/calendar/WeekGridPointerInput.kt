/*
 * Handles one gesture at a time on the week grid: a press on a chip becomes a tap, a blocked move
 * or a long-press drag. FinishedEarly races the long-press timeout. On timeout, each move goes
 * through the DragContext, and the ghost position, target day and target zone are written to the
 * shared MutableState values. On release, a planMove result goes to onDrop and the drag state is
 * reset.
 */
package com.bradelor.ordo.ui.calendar

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.PointerType
import com.bradelor.ordo.core.DropPlan
import com.bradelor.ordo.core.WeekGeo
import com.bradelor.ordo.core.WeekLayout
import com.bradelor.ordo.model.Task
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

class WeekGridPointerInput(
    private val density: Float,
    private val scroll: ScrollState,
    private val geo: WeekGeo,
    private val layout: WeekLayout,
    private val taskMap: Map<Long, Task>,
    private val onOpen: (Long) -> Unit,
    private val onBlocked: (Long) -> Unit,
    private val weekStart: Long,
    private val drag: DragContext,
    private val dragActive: MutableState<Boolean>,
    private val dragTaskId: MutableState<Long?>,
    private val ghostTitle: MutableState<String>,
    private val ghostCategoryId: MutableState<Long?>,
    private val ghostX: MutableState<Double>,
    private val ghostY: MutableState<Double>,
    private val targetDay: MutableState<Int?>,
    private val targetZone: MutableState<Int?>,
    private val onDrop: (Long, DropPlan) -> Unit,
) {
    suspend operator fun invoke(scope: PointerInputScope) {
        scope.awaitEachGesture {
            // Support both mouse (desktop) and touch (mobile/tablet)
            val down = run {
                val evt = awaitPointerEvent(PointerEventPass.Main)
                // A pressed mouse change wins over a pressed touch change in the same event; if
                // there is neither, for example a stylus, the gesture ends unhandled.
                evt.changes.firstOrNull { it.pressed && it.type == PointerType.Mouse }
                    ?: evt.changes.firstOrNull { it.pressed && it.type == PointerType.Touch }
            } ?: return@awaitEachGesture
            val downPos = down.position
            val chip = findChipAt(
                downPos.x.toDouble(),
                downPos.y.toDouble(),
                scroll.value.toDouble(),
                geo,
                layout,
                density,
            )
                ?: run {
                    // A press that misses every chip is consumed and held until the pointer lifts
                    // or is cancelled, so nothing else in this gesture reacts to it.
                    down.consume()
                    waitForUpOrCancellation()
                    return@awaitEachGesture
                }

            down.consume()
            // The chip's task must be in taskMap, because t!! throws otherwise; a fixed task also
            // needs a non-null fixedEpochMs.
            val t = taskMap[chip.taskId]
            val (sh, sm) = fmt.timeParts(if (t?.fixed == true) t.fixedEpochMs!! else t!!.resolvedStartTs())
            // Minutes since midnight of the task's current start, e.g. 9 h 30 m gives 570;
            // planMove receives this as the origin.
            val originMin = sh * 60 + sm.toInt()

            var pickedUp = false
            // FinishedEarly sets these to report whether the wait ended with a lift or with
            // movement past the touch slop.
            val lifted = Ref.BooleanRef()
            val moved = Ref.BooleanRef()
            var upChange = down

            // Shows the ghost chip and marks the drag as started.
            fun activateDrag() {
                pickedUp = true
                dragActive.value = true
                dragTaskId.value = chip.taskId
                ghostTitle.value = t.title
                ghostCategoryId.value = t.categoryId
                ghostX.value = chip.x
                ghostY.value = chip.y
                // Target day and zone start from the chip's own position, so the ghost's targets
                // match the chip before any movement.
                targetDay.value = dayIndexAt(
                    chip.x,
                    scroll.value.toDouble(),
                    WeekDragGeo(chip.w, chip.h, 0.0, 0.0),
                    geo,
                    density,
                )
                targetZone.value = ZoneTour.zoneAtY.invokeLocked(
                    chip.y,
                    scroll.value.toDouble(),
                    geo,
                    density,
                )
            }

            // Null when the long-press timeout passes before the pointer is lifted or moved.
            val finishedEarly = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                FinishedEarly(lifted, downPos, moved, down)(this)
            }
            // The timeout fires even if the pointer never moved, so holding still long enough is
            // what starts a drag.
            if (finishedEarly == null) {
                activateDrag()
            }

            if (pickedUp) {
                do {
                    val ev = awaitPointerEvent()
                    // Only the pointer that started the gesture is tracked; if it is missing or
                    // released, the loop ends.
                    val c: PointerInputChange? = ev.changes.firstOrNull { it.id == down.id }
                    if (c != null) upChange = c
                    if (c != null && c.pressed) {
                        // The pixel offset from the press is divided by density and added to the
                        // chip origin, e.g. 100 px at density 2 moves a chip at x 120 to 170.
                        val physicalDelta = c.position - downPos
                        val snap = drag.dragTo(
                            (chip.x + physicalDelta.x / density).roundToInt().toDouble(),
                            (chip.y + physicalDelta.y / density).roundToInt().toDouble(),
                            (chip.hourHeight * 0.25).roundToInt().toDouble(),
                        )
                        ghostX.value = snap.x
                        ghostY.value = snap.y
                        targetDay.value = dayIndexAt(
                            snap.x,
                            scroll.value.toDouble(),
                            WeekDragGeo(chip.w, chip.h, 0.0, 0.0),
                            geo,
                            density,
                        )
                        targetZone.value = ZoneTour.zoneAtY.invokeLocked(
                            snap.y,
                            scroll.value.toDouble(),
                            geo,
                            density,
                        )
                    } else break
                } while (true)
                // The drop uses the drag context's release point rather than the last pointer
                // position.
                val snap = drag.releasePoint()
                val x = snap.x
                val y = snap.y
                val day = dayIndexAt(
                    x,
                    scroll.value.toDouble(),
                    WeekDragGeo(chip.w, chip.h, 0.0, 0.0),
                    geo,
                    density,
                )
                val zone = ZoneTour.zoneAtY.invokeLocked(y, scroll.value.toDouble(), geo, density)
                // onDrop runs before the drag flags are cleared, so the ghost state still holds
                // the dragged task while the plan is handled.
                onDrop(chip.taskId, planMove(t.kind, weekStart.toInt(), day.toInt(), zone, originMin))
                dragActive.value = false
                dragTaskId.value = null
                drag.clearGhost()
                upChange.consume()
            } else if (lifted.element) {
                // A lift before the timeout counts as a tap and opens the task.
                onOpen(chip.taskId)
            } else {
                // Moved before the long press: leave the gesture to scrolling.
                onBlocked(chip.taskId)
                waitForUpOrCancellation()
            }
        }
    }
}
