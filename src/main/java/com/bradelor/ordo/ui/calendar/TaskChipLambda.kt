/*
 * Wraps TaskChip as a Function2 value that holds a placed chip, its task, the task map and layout
 * details; invoke passes them in the callee's parameter order, with the composer and int last.
 */
package com.bradelor.ordo.ui.calendar

import androidx.compose.runtime.Composer
import com.bradelor.ordo.core.PlacedChip
import com.bradelor.ordo.core.WeekGeo
import com.bradelor.ordo.model.Task

class TaskChipLambda(
    private val chip: PlacedChip,
    private val task: Task,
    private val geo: WeekGeo,
    private val dayIndex: Int,
    private val selected: Boolean,
    private val taskMap: Map<Long, Task>,
    private val count: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) =
        TaskChip(chip, task, geo, dayIndex, selected, taskMap, count, p1, p2)
}
