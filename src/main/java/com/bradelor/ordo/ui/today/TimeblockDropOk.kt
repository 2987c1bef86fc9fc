/*
 * Runs the shared timeblock drop helper for this view model with its application, the shared
 * repository and the current wall-clock time, returning the helper's success flag.
 */
package com.bradelor.ordo.ui.today

import android.app.Application
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.TimeblockPlan
import com.bradelor.ordo.ui.common.applyTimeblockDrop

internal suspend fun TodayViewModel.applyTimeblockDropOk(id: Long, plan: TimeblockPlan): Boolean =
    applyTimeblockDrop(getApplication<Application>(), ServiceLocator.repo, id, plan, System.currentTimeMillis())
