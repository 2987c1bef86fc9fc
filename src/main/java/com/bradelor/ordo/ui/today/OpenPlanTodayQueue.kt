package com.bradelor.ordo.ui.today

import com.bradelor.ordo.model.Task

/** Candidate tasks for the "Plan my day" queue, loaded as of [now]. */
suspend fun openPlanTodayQueue(model: TodayViewModel, now: Long): List<Task> =
    model.loadPlanCandidates(now)
