package com.bradelor.ordo.ui.calendar

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref

// Waits until the pointer is lifted or moves past the touch slop, records which one happened
// and returns true in both cases.
class FinishedEarly(
    private val lifted: Ref.BooleanRef,
    private val downPos: Offset,
    private val moved: Ref.BooleanRef,
    private val down: PointerInputChange,
) {
    suspend operator fun invoke(scope: AwaitPointerEventScope): Boolean {
        // Never ends on its own: it exits by returning, or when the calling coroutine is
        // cancelled, for example by a timeout.
        while (true) {
            val ev = scope.awaitPointerEvent()
            // If the event has no change for the down pointer's id, it is treated exactly like a
            // lift.
            val c = ev.changes.firstOrNull { it.id == down.id } ?: run {
                lifted.element = true
                return true
            }
            if (!c.pressed) {
                lifted.element = true
                return true
            }
            // Distance is in pixels against the platform touch slop. Movement within the slop
            // keeps waiting.
            if ((c.position - downPos).getDistance() > scope.viewConfiguration.touchSlop) {
                moved.element = true
                return true
            }
        }
    }
}
