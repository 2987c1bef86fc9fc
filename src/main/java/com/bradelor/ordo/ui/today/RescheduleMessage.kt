package com.bradelor.ordo.ui.today

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.ui.common.TaskMenuChoice
import com.bradelor.ordo.ui.common.applyRescheduleChoice

/** Applies a reschedule [choice] for [id] and returns the confirmation message. */
suspend fun rescheduleMessage(model: TodayViewModel, id: Long, choice: TaskMenuChoice, now: Long): String? =
    applyRescheduleChoice(model.getApplication(), ServiceLocator.repo, id, choice, now)
