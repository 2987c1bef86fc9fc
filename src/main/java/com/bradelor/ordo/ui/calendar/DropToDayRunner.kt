/*
 * Reschedules a task to the month drop plan's day by passing only plan.dueAt to
 * rescheduleTaskToDay, and returns that helper's Boolean result unchanged.
 */
package com.bradelor.ordo.ui.calendar

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.MonthDropPlan
import com.bradelor.ordo.ui.common.rescheduleTaskToDay

internal class DropToDayRunner(
    private val model: CalendarViewModel,
    private val taskId: Long,
    private val plan: MonthDropPlan,
    private val now: Long,
) {
    suspend operator fun invoke(): Boolean =
        rescheduleTaskToDay(model.getApplication(), ServiceLocator.repo, taskId, plan.dueAt, now)
}
