package com.bradelor.ordo.ui.today

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.PlanAction
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.ui.common.planTodayTask

/** Plans [task] with [action]; returns true on success. */
suspend fun planPickOk(model: TodayViewModel, task: Task, action: PlanAction, now: Long): Boolean =
    planTodayTask(model.getApplication(), ServiceLocator.repo, task.id, action, now)
