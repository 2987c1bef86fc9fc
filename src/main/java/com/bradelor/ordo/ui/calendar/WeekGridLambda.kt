/*
 * Wraps WeekGrid as a Function2 value that holds every argument of one call, including the
 * callbacks, the modifier and two change ints. Each invoke repeats that same call, and only the
 * composer and int vary.
 */
package com.bradelor.ordo.ui.calendar

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.bradelor.ordo.core.DropPlan
import com.bradelor.ordo.model.Task

class WeekGridLambda(
    private val weekStart: Long,
    private val tasks: List<Task>,
    private val dayStart: Long,
    private val dayEnd: Long,
    private val taskMap: Map<Long, Task>,
    private val onDrop: (Long, DropPlan) -> Unit,
    private val onOpen: (Long) -> Unit,
    private val onBlocked: (Long) -> Unit,
    private val onDayClick: (Long) -> Unit,
    private val modifier: Modifier,
    private val changed: Int,
    private val changedDefault: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Arguments must follow WeekGrid's parameter order; the captured changed and changedDefault
     * come before p1 and p2.
     */
    override fun invoke(p1: Composer, p2: Int) =
        WeekGrid(
            weekStart,
            tasks,
            dayStart,
            dayEnd,
            taskMap,
            onDrop,
            onOpen,
            onBlocked,
            onDayClick,
            modifier,
            changed,
            changedDefault,
            p1,
            p2,
        )
}
