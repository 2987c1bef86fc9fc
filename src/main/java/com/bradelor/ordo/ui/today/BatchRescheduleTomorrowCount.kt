package com.bradelor.ordo.ui.today

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.ui.common.rescheduleTasksTomorrow

/** Sets [ids] to occur tomorrow as one batch; returns how many were rescheduled. */
suspend fun batchRescheduleTomorrowCount(model: TodayViewModel, ids: List<Long>): Int =
    rescheduleTasksTomorrow(model.getApplication(), ServiceLocator.repo, ids, System.currentTimeMillis())
