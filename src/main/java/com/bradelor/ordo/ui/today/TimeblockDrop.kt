/*
 * Applies a timeline drop on the IO dispatcher, then sets a toast chosen by outcome and reloads
 * only if the drop succeeded.
 */
package com.bradelor.ordo.ui.today

import com.bradelor.ordo.core.TimeblockPlan
import com.bradelor.ordo.core.timelineDropOverlapText
import com.bradelor.ordo.core.timelineDropText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun TodayViewModel.dropTimeblock(id: Long, plan: TimeblockPlan) {
    val ok = withContext(Dispatchers.IO) { applyTimeblockDropOk(id, plan) }
    val text = when {
        // Failure is checked before overlap, so an overlapping plan that fails still shows the
        // fixed failure text.
        !ok -> "安排失败，请重试"
        plan.overlaps -> timelineDropOverlapText(plan)
        else -> timelineDropText(plan)
    }
    _state.update { it.copy(toast = text) }
    // The toast is set before the reload starts.
    if (ok) reload()
}
