package com.bradelor.ordo.ui.calendar

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.ui.common.TaskMenuChoice
import com.bradelor.ordo.ui.common.applyRescheduleChoice

/** Applies a reschedule choice and returns the resulting message. */
internal suspend fun CalendarViewModel.rescheduleMessage(id: Long, choice: TaskMenuChoice, now: Long): String =
    applyRescheduleChoice(getApplication(), ServiceLocator.repo, id, choice, now)
