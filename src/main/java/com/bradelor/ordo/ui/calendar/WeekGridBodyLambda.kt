/*
 * Wraps one call to weekGridBody in a function object that takes a Composer and an Int change
 * mask. Every weekGridBody argument is fixed when the object is built. Each invoke passes those
 * same values on, plus the composer and change mask given at call time.
 */
package com.bradelor.ordo.ui.calendar

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.bradelor.ordo.core.DropPlan
import com.bradelor.ordo.model.Task

/**
 * changedFlags and changedFlags2 are frozen at construction, while changed comes fresh from each
 * invoke, so repeated calls can differ only in composer and changed.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "NAME_SHADOWING", "NOTHING_TO_INLINE", "UNCHECKED_CAST", "USELESS_CAST", "UNUSED_ANONYMOUS_PARAMETER", "UNUSED_EXPRESSION", "UNUSED_PARAMETER", "UNUSED_VARIABLE")
class WeekGridBodyLambda(
    private val weekStartMillis: Long,
    private val tasks: List<Task>,
    private val rangeStartMillis: Long,
    private val rangeEndMillis: Long,
    private val taskMap: Map<Long, Task>,
    private val onDrop: Function2<Long, DropPlan, Unit>,
    private val onOpen: Function1<Long, Unit>,
    private val onBlocked: Function1<Long, Unit>,
    private val onSelect: Function1<Long, Unit>,
    private val modifier: Modifier,
    private val changedFlags: Int,
    private val changedFlags2: Int
) : Function2<Composer?, Int, Unit> {
    /**
     * Calling twice calls weekGridBody twice with the same captured task list, map and callbacks.
     */
    override operator fun invoke(composer: Composer?, changed: Int) {
        weekGridBody(
            weekStartMillis = weekStartMillis,
            tasks = tasks,
            rangeStartMillis = rangeStartMillis,
            rangeEndMillis = rangeEndMillis,
            taskMap = taskMap,
            onDrop = onDrop,
            onOpen = onOpen,
            onBlocked = onBlocked,
            onSelect = onSelect,
            modifier = modifier,
            changedFlags = changedFlags,
            changedFlags2 = changedFlags2,
            composer = composer,
            changed = changed
        )
    }
}
