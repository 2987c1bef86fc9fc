package com.bradelor.ordo.ui.calendar

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.bradelor.ordo.core.DropPlan
import com.bradelor.ordo.core.WeekGeo
import com.bradelor.ordo.core.WeekLayout
import com.bradelor.ordo.model.Task

/**
 * Runs the week grid's gesture handling for each pointer gesture in turn.
 */
suspend fun PointerInputScope.detectWeekGridGestures(
    density: Float,
    scroll: ScrollState,
    geo: WeekGeo,
    layout: WeekLayout,
    taskMap: Map<Long, Task>,
    onOpen: (Long) -> Unit,
    onBlocked: (Long) -> Unit,
    weekStart: Long,
    drag: DragContext,
    dragActive: MutableState<Boolean>,
    dragTaskId: MutableState<Long>,
    ghostTitle: MutableState<String>,
    ghostCategoryId: MutableState<Long>,
    ghostX: MutableState<Double>,
    ghostY: MutableState<Double>,
    targetDay: MutableState<Int>,
    targetZone: MutableState<Int>,
    onDrop: (Long, DropPlan) -> Unit,
) = awaitEachGesture { weekGridGesture(density, scroll, geo, layout, taskMap, onOpen, onBlocked, weekStart, drag, dragActive, dragTaskId, ghostTitle, ghostCategoryId, ghostX, ghostY, targetDay, targetZone, onDrop) }
