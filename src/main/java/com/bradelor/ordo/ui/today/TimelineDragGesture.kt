/*
 * Turns one pointer sequence on the timeline into either opening a chip or dragging a task to a
 * new hour. A first phase waits up to 400 ms for a release or a move past touch slop. A release
 * with no such move opens the chip under the finger. Otherwise, if the task under the finger is
 * allowed to move, the pointer's movement drives the shared ghost states. When the finger lifts,
 * the last target hour becomes a plan passed to onDrop.
 */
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

/**
 * 타임라인 칩의 탭/드래그 제스처.
 *
 * 400ms 안에 슬로프 안에서 손을 떼면 [onOpen] 으로 칩을 열고, 그 안에 슬로프를 넘으면 아무것도 하지 않는다.
 * 400ms 동안 누르고 있으면 드래그를 시작하고, 손을 뗀 시간으로 [onDrop] 을 부른다.
 */
internal suspend fun AwaitPointerEventScope.timelineDragGesture(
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
    val down = awaitFirstDown(requireUnconsumed = false)
    val origin = down.position

    var moved = false
    var released = false
    // done is true only when the block returns within 400 ms, after a release or a move past touch
    // slop. A timeout yields null and so false, which means a long press.
    val done = withTimeoutOrNull(400L) {
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull { it.id == down.id }
            // If this pointer's change is missing from the event, that also counts as a release.
            if (change == null || !change.pressed) {
                released = true
                break
            }
            if ((change.position - origin).getDistance() > viewConfiguration.touchSlop) {
                moved = true
                break
            }
        }
        true
    } != null

    // 롱프레스 전에 손을 뗐거나(=탭) 슬로프를 넘었으면 여기서 끝난다.
    if (done) {
        // Only a release with no slop move opens a chip, because a slop move breaks out before any
        // release is seen.
        if (released && !moved) {
            // Pixel positions and scroll are divided by density to get dp; for example, 300 px at
            // density 2.0 is 150 dp.
            val id = hitChip(
                x = origin.x.toDouble() / density,
                y = origin.y.toDouble() / density,
                scrollDp = scroll.value.toDouble() / density,
                slots = slots,
                unscheduled = unscheduled,
            )
            // A result of 0L from hitChip is treated as no chip.
            if (id != 0L) onOpen(id)
        }
        return
    }

    // Scroll is read once here and reused for every hour lookup during the drag.
    val scrollDp = scroll.value.toDouble() / density
    val hit = hitChip(
        x = origin.x.toDouble() / density,
        y = origin.y.toDouble() / density,
        scrollDp = scrollDp,
        slots = slots,
        unscheduled = unscheduled,
    )
    val task = taskMap[hit]
    if (hit == 0L || task == null) return

    // A non-empty reason, based on the task's done flag and repeat rule, blocks the drag and is
    // shown through onBlocked.
    val reject = timeblockRejectReason(done = task.done, repeatRule = task.repeatRule)
    if (reject.isNotEmpty()) {
        onBlocked(timeblockRejectText(reject))
        return
    }

    dragId.value = hit
    ghostTitle.value = task.title
    // 유령은 누른 위치에서 시작한다.
    ghostX.value = origin.x.toDouble() / density
    ghostY.value = origin.y.toDouble() / density
    // A value of -1 means no target hour, and it stays so until the first pointer event in the
    // loop.
    targetHour.value = -1
    dragActive.value = true

    while (true) {
        val event = awaitPointerEvent()
        // The loop ends when this pointer's change disappears or is no longer pressed.
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) break
        val delta = change.positionChange()
        change.consume()
        // Deltas are added in dp and clamped at 0; ghostX 3.0 with a -10 px move at density 2.0
        // gives -2.0, which is clamped to 0.0.
        ghostX.value = (ghostX.value + delta.x.toDouble() / density).coerceAtLeast(0.0)
        ghostY.value = (ghostY.value + delta.y.toDouble() / density).coerceAtLeast(0.0)
        // 유령 위치에서 15dp 아래를 기준으로 목표 시간을 계산한다.
        targetHour.value = hourAtGhost(ghostY.value + 15.0, scrollDp)
    }

    // The target must be read before the states are reset below.
    val target = targetHour.value
    dragActive.value = false
    dragId.value = 0L
    targetHour.value = -1

    // No plan is made when no hour was computed or the last computed hour was negative.
    if (target >= 0) {
        // The dragged task is left out, so its own range is not passed as an existing block.
        val others = tasks.filter { it.id != hit }
        onDrop(hit, planTimeblockDrop(
            dayTs = day,
            hour = target,
            minutes = minutes,
            existing = timeblockRangesOf(others),
        ))
    }
}
