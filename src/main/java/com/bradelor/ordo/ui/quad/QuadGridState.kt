/*
 * Compose-observable state for the quadrant grid: its measured size and coordinates, the expanded
 * cell, and an in-progress drag of one task. The drag fields hold the task shown in the ghost and
 * the quadrant under it. The callbacks are plain vars, not snapshot state, and do nothing until a
 * host assigns them.
 */
package com.bradelor.ordo.ui.quad

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.IntSize
import com.bradelor.ordo.core.QUAD_NONE
import com.bradelor.ordo.core.QuadrantDropPlan

/**
 * Mutable drag/grid state of the quadrant grid.
 */
internal class QuadGridState {
    var gridSize by mutableStateOf(IntSize.Zero)
    var gridCoords by mutableStateOf<LayoutCoordinates?>(null)

    var expandedQuad by mutableIntStateOf(QUAD_NONE)

    var dragTaskId by mutableStateOf(0L)
    var dragTitle by mutableStateOf("")
    var dragPriority by mutableIntStateOf(2)
    var ghostPos by mutableStateOf(Offset.Zero)
    /**
     * Stays QUAD_NONE while no quadrant is targeted.
     */
    var targetQuad by mutableIntStateOf(QUAD_NONE)
    var dragActive by mutableStateOf(false)
    var suppressClick by mutableStateOf(false)

    val cellTopLeft = mutableStateMapOf<Int, Offset>()
    var onDrop: (taskId: Long, target: QuadrantDropPlan) -> Unit = { _, _ -> }
    var onOpenTask: (Long) -> Unit = {}
    var onToast: (String) -> Unit = {}
}
