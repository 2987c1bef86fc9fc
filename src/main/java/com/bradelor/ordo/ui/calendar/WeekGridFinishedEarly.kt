/*
 * Runs inside a gesture scope and consumes no events, so other pointer handlers still see them.
 * The flags are only ever set to true and never cleared, so callers need to pass refs that start
 * false.
 */
package com.bradelor.ordo.ui.calendar

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref

/**
 * Waits until the [down] pointer is lifted or moves beyond touch slop,
 * recording which of the two happened in [lifted] or [moved].
 */
@Suppress("CAST_NEVER_SUCCEEDS", "NAME_SHADOWING", "NOTHING_TO_INLINE", "UNCHECKED_CAST", "USELESS_CAST", "UNUSED_ANONYMOUS_PARAMETER", "UNUSED_EXPRESSION", "UNUSED_PARAMETER", "UNUSED_VARIABLE")
internal suspend fun AwaitPointerEventScope.finishedEarly(
    lifted: Ref.BooleanRef,
    downPos: Offset,
    moved: Ref.BooleanRef,
    down: PointerInputChange
): Boolean {
    var e: PointerEvent? = null
    var done = false
    while (!done) {
        e = awaitPointerEvent()
        // Only the pointer matching down.id counts, so other fingers are ignored. An event that
        // lacks that pointer is treated as a lift.
        val cur = e.changes.firstOrNull { it.id == down.id }
        if (cur == null || !cur.pressed) {
            lifted.element = true
            done = true
        } else {
            // Distance is measured from downPos. If touchSlop were 8 px and downPos (100,100),
            // then (105,100) gives 5 and keeps waiting, while (110,100) gives 10 and sets moved.
            val moveDist = (cur.position - downPos).getDistance()
            if (moveDist > viewConfiguration.touchSlop) {
                moved.element = true
                done = true
            }
        }
    }
    // The result is always true, and the outcome is carried only by the two refs.
    return true
}
