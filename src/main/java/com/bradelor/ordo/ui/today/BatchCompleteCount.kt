package com.bradelor.ordo.ui.today

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.ui.common.completeTasks

/** Completes [ids] as one batch; returns how many were completed. */
suspend fun batchCompleteCount(ids: List<Long>): Int =
    completeTasks(ServiceLocator.repo, ids, System.currentTimeMillis())
