package com.bradelor.ordo.ui.mine

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.model.TaskCounts

/** Task counts as of the current time. */
suspend fun countSummaryNow(): TaskCounts =
    ServiceLocator.repo.countSummary(System.currentTimeMillis())
