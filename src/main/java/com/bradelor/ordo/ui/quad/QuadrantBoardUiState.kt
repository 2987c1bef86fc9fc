package com.bradelor.ordo.ui.quad

import com.bradelor.ordo.core.LoadPoint
import com.bradelor.ordo.core.PlotPoint
import com.bradelor.ordo.core.QuadrantBucket
import com.bradelor.ordo.model.ChildStat
import com.bradelor.ordo.model.TaskCategory
import com.bradelor.ordo.ui.common.UndoPrompt

/** One loaded board snapshot. */
data class QuadrantBoardUiState(
    val loading: Boolean = true,
    /** The moment the board was derived at. */
    val now: Long = 0L,
    /** Task buckets; each [QuadrantBucket] carries its tasks. */
    val buckets: List<QuadrantBucket> = emptyList(),
    val axisOn: Boolean = true,
    /** The curve the board is showing. */
    val curve: CurveMode = CurveMode.LOAD,
    val points: List<PlotPoint> = emptyList(),
    val series: List<LoadPoint> = emptyList(),
    val overdue: LoadPoint = LoadPoint(0, 0, 0),
    val childStats: List<ChildStat> = emptyList(),
    /** Tag chip names per id. */
    val tagChips: Map<Long, List<String>> = emptyMap(),
    /** Category per id. */
    val categories: Map<Long, TaskCategory> = emptyMap(),
    val toast: String? = null,
    val undo: UndoPrompt? = null,
    val tick: Int = 0,
) {
    /** Number of tasks across all buckets. */
    val total: Int get() = buckets.sumOf { it.tasks.size }
}
