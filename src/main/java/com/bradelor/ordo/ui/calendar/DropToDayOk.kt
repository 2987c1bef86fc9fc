package com.bradelor.ordo.ui.calendar

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.MonthDropPlan
import com.bradelor.ordo.ui.common.rescheduleTaskToDay

/** Reschedules the task to the planned day and returns whether it succeeded. */
internal suspend fun CalendarViewModel.dropToDayOk(taskId: Long, plan: MonthDropPlan, now: Long): Boolean =
    rescheduleTaskToDay(getApplication(), ServiceLocator.repo, taskId, plan.dueAt, now)
