package com.bradelor.ordo.ui.today

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import com.bradelor.ordo.core.TimeblockPlan
import com.bradelor.ordo.core.planTimeblockDrop
import com.bradelor.ordo.core.timeblockRangesOf
import com.bradelor.ordo.core.timeblockRejectReason
import com.bradelor.ordo.core.timeblockRejectText
import com.bradelor.ordo.model.Task

/** One timeline gesture: a tap opens the chip under the finger, a still hold past the
 *  timeout picks the chip up as a ghost that can be dropped onto an hour row. */
internal suspend fun AwaitPointerEventScope.timelineSectionDragGesture(
    scroll: ScrollState,
    density: Float,
    slots: List<List<Task>>,
    unscheduled: List<Task>,
    onOpen: (Long) -> Unit,
    taskMap: Map<Long, Task>,
    onBlocked: (String) -> Unit,
    tasks: List<Task>,
    day: Long,
    minutes: Int,
    onDrop: (Long, TimeblockPlan) -> Unit,
    dragId: MutableState<Long>,
    ghostTitle: MutableState<String>,
    ghostX: MutableState<Double>,
    ghostY: MutableState<Double>,
    targetHour: MutableState<Int>,
    dragActive: MutableState<Boolean>,
) {
    // A down already consumed by another handler still starts this gesture.
    val down = awaitFirstDown(requireUnconsumed = false)
    val downPos = down.position
    var lifted = false
    var moved = false

    // Tap vs long-press discrimination: a gesture that lifts or moves past touch slop
    // before the timeout ends early; only a finger held still for the full timeout
    // enters drag mode.
    val finishedEarly = withTimeoutOrNull(400L) {
        while (true) {
            val ev = awaitPointerEvent()
            val ch = ev.changes.firstOrNull { it.id == down.id }
            if (ch == null || !ch.pressed) {
                lifted = true
                return@withTimeoutOrNull true
            }
            if ((ch.position - downPos).getDistance() > viewConfiguration.touchSlop) {
                moved = true
                return@withTimeoutOrNull true
            }
        }
        @Suppress("UNREACHABLE_CODE") false
    }
    if (finishedEarly != null) {
        // The timeout didn't win — the finger either moved (scroll) or lifted (tap).
        if (lifted && !moved) {
            val chip = hitChip(
                downPos.x.toDouble() / density,
                downPos.y.toDouble() / density,
                scroll.value.toDouble() / density,
                slots,
                unscheduled,
            )
            if (chip != 0L) onOpen(chip)
        }
        return
    }

    // Held undisturbed past the timeout → drag mode.
    val scrollDp = scroll.value.toDouble() / density
    val downX = downPos.x.toDouble() / density
    val downY = downPos.y.toDouble() / density
    val grabbed = hitChip(downX, downY, scrollDp, slots, unscheduled)
    val grabbedTask = taskMap[grabbed]
    if (grabbed == 0L || grabbedTask == null) return

    val rejectKind = timeblockRejectReason(grabbedTask.done, grabbedTask.repeatRule)
    if (rejectKind != "") {
        onBlocked(timeblockRejectText(rejectKind))
        return
    }

    dragId.value = grabbed
    ghostTitle.value = grabbedTask.title
    ghostX.value = downX
    ghostY.value = downY
    // -1 means no hour is targeted, so releasing before any move drops nothing.
    targetHour.value = -1
    dragActive.value = true
    while (true) {
        val ev = awaitPointerEvent()
        val ch = ev.changes.firstOrNull { it.id == down.id }
        // A lost pointer is handled like a release, so the ghost drops on its last target.
        if (ch != null && ch.pressed) {
            val d = ch.positionChange()
            // Consuming each change keeps other handlers, such as scrolling, from acting on the
            // drag.
            ch.consume()
            // positionChange is in pixels; at density 2.75, a 55px move shifts the ghost 20dp. The
            // ghost is clamped at 0 so it cannot go past the top or left edge.
            ghostX.value = (ghostX.value + d.x.toDouble() / density).coerceAtLeast(0.0)
            ghostY.value = (ghostY.value + d.y.toDouble() / density).coerceAtLeast(0.0)
            // The target hour is read 15dp below the ghost's top edge.
            targetHour.value = hourAtGhost(ghostY.value + 15.0, scrollDp)
        } else {
            // Read the target before it is reset to -1 below, or the drop would always be skipped.
            val dest = targetHour.value
            dragActive.value = false
            dragId.value = 0L
            targetHour.value = -1
            if (dest >= 0) {
                // Leave the grabbed task out so its current block is not counted as occupied
                // against itself.
                val ranges = timeblockRangesOf(tasks.filter { it.id != grabbed })
                val plan = planTimeblockDrop(day, dest, minutes, ranges)
                onDrop(grabbed, plan)
            }
            break
        }
    }
}
