/*
 * Renders a seven-day week as a header row, an all-day band, a vertically scrolling hour grid and
 * an unscheduled band. Tapping a task chip opens it, and long-pressing lets the user drag it to
 * another day or zone. Geometry comes from buildGeo and chip placement from layoutWeek; every hit
 * test works in dp viewport coordinates, and only the grid adds the scroll offset. A drag runs
 * beginDrag, then moveDrag once per pointer delta, then finishDrag or resetDrag. The ghost card is
 * drawn on top of everything, and on release resolveDrop turns the target into a DropPlan for
 * onDrop, or a "repeat" refusal for onBlocked.
 */
package com.bradelor.ordo.ui.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.core.DropPlan
import com.bradelor.ordo.core.FoldedSlot
import com.bradelor.ordo.core.PlacedChip
import com.bradelor.ordo.core.WEEK_ALLDAY_HEIGHT
import com.bradelor.ordo.core.WEEK_DAY_COUNT
import com.bradelor.ordo.core.WEEK_UNSCHED_HEIGHT
import com.bradelor.ordo.core.WEEK_WEEKHEAD_HEIGHT
import com.bradelor.ordo.core.WeekGeo
import com.bradelor.ordo.core.WeekLayout
import com.bradelor.ordo.core.ZONE_ALLDAY
import com.bradelor.ordo.core.ZONE_GRID
import com.bradelor.ordo.core.ZONE_NONE
import com.bradelor.ordo.core.ZONE_UNSCHED
import com.bradelor.ordo.core.buildGeo
import com.bradelor.ordo.core.chipTop
import com.bradelor.ordo.core.colLeft
import com.bradelor.ordo.core.dayIndexOf
import com.bradelor.ordo.core.hitDayIndex
import com.bradelor.ordo.core.hitZone
import com.bradelor.ordo.core.layoutWeek
import com.bradelor.ordo.core.resolveDrop
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.ui.theme.OrdoTokens
import com.bradelor.ordo.ui.theme.customCategoryColor

import kotlin.math.floor

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Band chip metrics in dp: a chip is 92 wide with a 6 gap, so each band slot advances 98, and 26
 * is kept free on the right for the "+N" overflow label.
 */
private const val BAND_CHIP_GAP = 6.0
private const val BAND_CHIP_WIDTH = 92.0
private const val BAND_OVERFLOW_WIDTH = 26.0
/**
 * Grid chips and the ghost start 1dp inside their column, and grid chips are columnWidth - 2 wide,
 * which leaves a 1dp margin on each side.
 */
private const val DRAG_CHIP_INSET = 1.0
/**
 * Fixed ghost width, also used by clampGhostX to keep the ghost inside the viewport.
 */
private const val GHOST_WIDTH = 120.0

// 板块一行能放下的 chip 数（右侧给 "+N" 留位），至少 1
private fun bandCapacity(geo: WeekGeo): Int =
    floor((geo.viewportWidth - 32.0 - geo.gutterWidth - BAND_OVERFLOW_WIDTH) / (BAND_CHIP_WIDTH + BAND_CHIP_GAP))
        .toInt().coerceAtLeast(1)

/**
 * Left edge of the index-th band chip, starting one gap after gridLeft; index 1 gives gridLeft + 6
 * + 98. Band, chipIdAt and the "+N" label all use this, so drawing and hit testing agree.
 */
private fun bandChipX(index: Int, geo: WeekGeo): Double =
    geo.gridLeft + BAND_CHIP_GAP + index * (BAND_CHIP_WIDTH + BAND_CHIP_GAP)

// 折叠格 "+N" 的纵向位置：压在该格已堆叠 chip 之下，且不越出网格底
internal fun foldedTop(slot: FoldedSlot, geo: WeekGeo): Double {
    // Each slot index is half an hourHeight, and the label sits below maxStack stacked chips.
    // Example: hourHeight 56, chipHeight 20, stackStep 2, maxStack 3, contentHeight 1008 give step
    // 22 and reserve 86. Slot 10 gives base 280, which is under 922, so top = 280 + 66 = 346. That
    // is below the limit of 988, so 346 is returned.
    val step = geo.chipHeight + geo.stackStep
    // Reserve is the height the stack plus the "+N" row needs, so base is pulled up far enough
    // that they fit above contentHeight.
    val reserve = (geo.maxStack - 1) * step + geo.chipHeight + step
    val base = (slot.slotIndex * (geo.hourHeight / 2)).coerceAtMost(geo.contentHeight - reserve).coerceAtLeast(0.0)
    val top = base + geo.maxStack * step
    // The last clamp keeps the label's bottom at contentHeight and never lets it go above 0.
    val limit = geo.contentHeight - geo.chipHeight
    return if (top > limit) limit.coerceAtLeast(0.0) else top
}

/**
 * Chip text size in sp follows row height: hourHeight 48 or less gives 9, 64 or more gives 11, and
 * anything between gives 10.
 */
internal fun chipFontSize(geo: WeekGeo): Int = when {
    geo.hourHeight <= 48.0 -> 9
    geo.hourHeight >= 64.0 -> 11
    else -> 10
}

// 手指位置（dp，视口坐标）下的任务 id；未命中返回 0
private fun chipIdAt(fingerX: Double, fingerY: Double, scrollDp: Double, geo: WeekGeo, layout: WeekLayout,
    taskMap: Map<Long, Task>): Long {
    // In the bands only the chips actually drawn (the first bandCapacity ids) can be hit; tasks
    // folded into "+N" return 0.
    when (hitZone(fingerY, geo)) {
        ZONE_ALLDAY, ZONE_UNSCHED -> {
            val ids = if (hitZone(fingerY, geo) == ZONE_ALLDAY) layout.alldayIds else layout.unschedIds
            val shown = ids.take(bandCapacity(geo))
            for (i in shown.indices) {
                if (fingerX >= bandChipX(i, geo) && fingerX < bandChipX(i, geo) + BAND_CHIP_WIDTH) return shown[i]
            }
            return 0L
        }
        // The grid converts finger Y to content Y by adding the scroll offset in dp and
        // subtracting gridTop. It then returns the first placed chip in that day column whose
        // vertical span contains it; 0L doubles as "no hit".
        ZONE_GRID -> {
            val day = hitDayIndex(fingerX, geo)
            if (day < 0) return 0L
            val docY = fingerY + scrollDp - geo.gridTop
            for (chip in layout.grid) {
                if (chip.dayIndex == day && docY >= chip.top && docY < chip.top + chip.height) return chip.taskId
            }
            return 0L
        }
        else -> return 0L
    }
}

/**
 * Column the drag starts from; a dueAt that dayIndexOf puts before the week is pinned to column 0,
 * which also covers band tasks with no date in this week.
 */
private fun srcColumnOf(task: Task, weekStart: Long): Int = dayIndexOf(task.dueAt, weekStart).coerceAtLeast(0)

/**
 * Content-space top of the task's placed grid chip, or -1 when layoutWeek did not place it, for
 * example when it sits in a folded slot.
 */
private fun placedTop(taskId: Long, layout: WeekLayout): Double =
    layout.grid.firstOrNull { it.taskId == taskId }?.top ?: -1.0

/**
 * 周视图时间网格。
 * 结构：周表头（44dp）→ 全天区（44dp）→ 纵向滚动时间网格 → 未排区（48dp）。
 * 几何由 [buildGeo] 给出；日/时间定位由 core 的纯函数给出。
 */
@Composable
fun WeekGrid(
    weekStart: Long,
    tasks: List<Task>,
    selectedDay: Long,
    now: Long,
    categoryColors: Map<Long, String> = emptyMap(), // id → 色值
    onDrop: (Long, DropPlan) -> Unit,
    onOpen: (Long) -> Unit,
    onBlocked: (Long) -> Unit,
    onPickDay: (Long) -> Unit,
    modifier: Modifier = Modifier
) {
    // The composable layer works in dp, and density converts pointer and scroll pixels into dp
    // wherever hit tests run.
    val colors = OrdoTokens.colors
    val density = LocalDensity.current.density // dp→px
    val scroll = rememberScrollState()
    // Id lookup used by hit testing, labels and drags; it is rebuilt only when the task list
    // instance changes.
    val taskMap = remember(tasks) { tasks.associateBy { it.id } }

    // ── 拖拽状态（手势与视觉一并在此处理）──
    var dragActive by remember { mutableStateOf(false) }
    // 0L means no drag source; targetDay -1 and ZONE_NONE mean no valid drop target, which turns
    // off the column and band highlights.
    var dragTaskId by remember { mutableStateOf(0L) }
    var ghostX by remember { mutableStateOf(0.0) }
    var ghostY by remember { mutableStateOf(0.0) }
    var ghostTitle by remember { mutableStateOf("") }
    var ghostCategoryId by remember { mutableStateOf(0L) }
    var targetDay by remember { mutableStateOf(-1) }
    var targetZone by remember { mutableStateOf(ZONE_NONE) }
    // Holds the gesture's source task, zone, column, start position, accumulated offsets and the
    // scroll value at start; the values that are rendered live in the state vars above.
    val drag = remember { DragContext() }

    BoxWithConstraints(modifier = modifier.fillMaxSize().background(colors.bgPage).clipToBounds()) {
        // Geometry depends only on the available size in dp, so it is rebuilt on resize and feeds
        // both drawing and hit testing.
        val geo = remember(maxWidth, maxHeight) {
            buildGeo(maxWidth.value.toDouble(), maxHeight.value.toDouble())
        }
        // Chip placement is recomputed when tasks, the week or the geometry change, and
        // pointerInput is keyed on it, so gestures always test against the drawn layout.
        val layout = remember(tasks, weekStart, geo) { layoutWeek(tasks, weekStart, geo) }
        // This is negative or out of range when now falls outside the week. TimeGrid only tints
        // when it is between 0 and 6.
        val todayIdx = remember(now, weekStart) { dayIndexOf(now, weekStart) }

        // Scrolls the hour grid to its starting position whenever the week or grid metrics change.
        ScrollToDefault(weekStart, geo, density, scroll)

        // Clears both the rendered state and the DragContext; it runs on cancel, on scroll during
        // a drag, and at the start of finishDrag.
        fun resetDrag() {
            dragActive = false; dragTaskId = 0L; targetDay = -1; targetZone = ZONE_NONE
            drag.task = null; drag.srcZone = ZONE_NONE
        }

        // The ghost starts at the source chip's column and top, not at the finger, and later moves
        // by finger deltas. A second long-press during an active drag, a miss, or an unknown id
        // does nothing.
        fun beginDrag(x: Double, y: Double) {
            if (dragActive) return
            val taskId = chipIdAt(x, y, scroll.value / density.toDouble(), geo, layout, taskMap)
            if (taskId == 0L) return
            val task = taskMap[taskId] ?: return
            // A repeating task is refused here before any drag state is set.
            if (task.repeatRule != "") { onBlocked(taskId); return } // 重复任务禁拖
            val day = srcColumnOf(task, weekStart)
            val colL = colLeft(day, geo) + DRAG_CHIP_INSET
            val zone = hitZone(y, geo)
            // Start Y in viewport dp depends on the zone. The all-day chip is centred in the band
            // just above gridTop, and the unscheduled chip is centred in the band starting at
            // gridBottom. A grid chip's content top is shifted up by the current scroll.
            val sTop: Double = when (zone) {
                ZONE_ALLDAY -> geo.gridTop - WEEK_ALLDAY_HEIGHT + (WEEK_ALLDAY_HEIGHT - geo.chipHeight) / 2
                ZONE_UNSCHED -> (WEEK_UNSCHED_HEIGHT - geo.chipHeight) / 2 + geo.gridBottom
                else -> { // 网格内位置 → 视口 Y（扣除滚动）
                    val placed = placedTop(taskId, layout)
                    // A folded task has no placed chip, so its top is computed from its due time
                    // instead.
                    val docY = if (placed >= 0.0) placed else chipTop(task.dueAt, geo)
                    docY - scroll.value / density.toDouble() + geo.gridTop
                }
            }
            // Any zone other than the two bands is recorded as the grid, so finishDrag always
            // receives one of three source zones.
            drag.task = task; drag.srcDay = day; drag.srcZone = when (zone) { ZONE_ALLDAY -> ZONE_ALLDAY; ZONE_UNSCHED -> ZONE_UNSCHED; else -> ZONE_GRID }
            drag.srcTop = sTop; drag.srcLeft = colL
            drag.offsetX = 0.0; drag.offsetY = 0.0
            // Snapshot compared in moveDrag; the drag is abandoned if the grid scrolls underneath
            // it.
            drag.scrollAtStart = scroll.value
            dragTaskId = taskId
            ghostTitle = task.title; ghostCategoryId = task.categoryId
            ghostX = clampGhostX(colL, geo); ghostY = clampGhostY(sTop, geo)
            targetDay = -1; targetZone = ZONE_NONE
            dragActive = true
        }

        // The target is hit-tested at the ghost's centre, using the unclamped position, so the
        // target can still enter the bottom band even when clampGhostY stops the drawn ghost above
        // it.
        fun moveDrag(dx: Double, dy: Double) {
            if (!dragActive) return
            // 拖拽中发生滚动 → 取消
            if (scroll.value != drag.scrollAtStart) {
                resetDrag()
                return
            }
            drag.offsetX += dx; drag.offsetY += dy
            // 释放目标 = 幽灵中心命中：x → 日；y → 全天区/网格/未排区
            val centerX = drag.srcLeft + geo.columnWidth / 2 + drag.offsetX
            val zone = hitZone(drag.srcTop + geo.chipHeight / 2 + drag.offsetY, geo)
            // Only the grid and all-day band take a day. Over them, an x outside every column
            // gives ZONE_NONE; the unscheduled band keeps its zone with day -1.
            val tDay = if (zone == ZONE_GRID || zone == ZONE_ALLDAY) hitDayIndex(centerX, geo) else -1
            targetZone = if (tDay < 0 && (zone == ZONE_GRID || zone == ZONE_ALLDAY)) ZONE_NONE else zone
            targetDay = tDay
            ghostX = clampGhostX(drag.srcLeft + drag.offsetX, geo)
            ghostY = clampGhostY(drag.srcTop + drag.offsetY, geo)
        }

        // The targets are copied before resetDrag clears them. The unscheduled zone is sent with
        // day 0, and an invalid plan reaches onBlocked only when its reason is "repeat"; other
        // refusals are dropped.
        fun finishDrag() {
            if (!dragActive) return
            val task = drag.task
            val zone = targetZone; val tDay = targetDay; val tId = dragTaskId
            val srcZone = drag.srcZone
            resetDrag()
            if (task == null) return
            val plan = resolveDrop(task, zone, if (zone == ZONE_UNSCHED) 0 else tDay, weekStart, srcZone)
            if (plan.valid) onDrop(tId, plan)
            else if (plan.reason == "repeat") onBlocked(tId)
        }

        // Tap and long-press-drag detectors run side by side in one coroutineScope. The keys
        // restart them when geo, layout or weekStart change, so their closures hit-test the
        // current layout.
        Box(
            modifier = Modifier.fillMaxSize().pointerInput(geo, layout, weekStart) {
                coroutineScope {
                    // 轻点 chip → 打开详情
                    launch {
                        // Pointer positions arrive in pixels and are divided by density to match
                        // the dp geometry.
                        detectTapGestures { pos ->
                            val taskId = chipIdAt((pos.x / density).toDouble(), (pos.y / density).toDouble(),
                                scroll.value / density.toDouble(), geo, layout, taskMap)
                            if (taskId != 0L) onOpen(taskId)
                        }
                    }
                    // 长按后拖拽 chip
                    launch {
                        // Each onDrag delta is consumed and then added to the ghost offset. An end
                        // resolves the drop, while a cancel only clears the state.
                        detectDragGesturesAfterLongPress(
                            onDragStart = { start ->
                                beginDrag((start.x / density).toDouble(), (start.y / density).toDouble())
                            },
                            onDrag = { change, offset ->
                                change.consume()
                                moveDrag((offset.x / density).toDouble(), (offset.y / density).toDouble())
                            },
                            onDragEnd = { finishDrag() },
                            onDragCancel = { resetDrag() }
                        )
                    }
                }
            }
        ) {
            // Column order matches the zone bands hitZone expects: header, all-day, scrolling
            // grid, then unscheduled.
            Column(Modifier.fillMaxSize()) {
                // ── 周表头（44dp）：点日期改选中日 ──
                WeekHead(weekStart = weekStart, selectedDay = selectedDay, now = now, geo = geo, onPickDay = onPickDay)

                // ── 全天区（44dp，不滚动）──
                Band(label = "全天", ids = layout.alldayIds, geo = geo, active = targetZone == ZONE_ALLDAY,
                    labelOf = { id -> taskMap[id]?.let { Dates.weekdayCn(it.dueAt) + " " + it.title } ?: "" },
                    tasks = taskMap, dragSourceId = if (dragActive) dragTaskId else 0L, bandHeight = WEEK_ALLDAY_HEIGHT,
                    categoryColors = categoryColors)

                // ── 纵向滚动时间网格；拖拽中锁定滚动 ──
                Box(modifier = Modifier.fillMaxWidth().weight(1f)
                    .verticalScroll(scroll, enabled = !dragActive)) {
                    // The grid highlights a target column only while dragging, and it dims the
                    // dragged source chip into an outline.
                    TimeGrid(geo = geo, layout = layout, tasks = taskMap, todayIdx = todayIdx,
                        targetDay = if (dragActive) targetDay else -1,
                        targetZone = targetZone,
                        dragSourceId = if (dragActive) dragTaskId else 0L,
                        categoryColors = categoryColors)
                }

                // ── 未排区（48dp）──
                Band(label = "未排", ids = layout.unschedIds, geo = geo, active = targetZone == ZONE_UNSCHED,
                    labelOf = { id -> taskMap[id]?.let { if (it.dueAt > 0L) Dates.formatTime(it.dueAt) + " " + it.title else it.title } ?: "" },
                    tasks = taskMap, dragSourceId = if (dragActive) dragTaskId else 0L, bandHeight = WEEK_UNSCHED_HEIGHT,
                    categoryColors = categoryColors)
            }

            // ── 幽灵卡片：最后绘制 + zIndex + 缩放 ──
            if (dragActive) {
                // Drawn after the Column inside the same Box, at viewport coordinates, so it
                // floats above every band and the scrolled grid.
                DragGhost(ghostX, ghostY, ghostTitle, categoryColors[ghostCategoryId] ?: "", geo)
            }
        }
    }
}

// 默认向下滚两个小时行（不超过可滚动范围）；weekStart/hourHeight/gridHeight 变时重新校正
@Composable
private fun ScrollToDefault(weekStart: Long, geo: WeekGeo, density: Float, scroll: ScrollState) {
    // Scrolls to two hour rows down, capped at the maximum scroll. Example: hourHeight 56 at
    // density 2 gives a target of 224px. If content fits in the grid, maxScroll is 0 and no scroll
    // happens.
    LaunchedEffect(weekStart, geo.hourHeight, geo.gridHeight) {
        val maxScroll = ((geo.contentHeight - geo.gridHeight) * density).toInt().coerceAtLeast(0)
        var target = (2 * geo.hourHeight * density).toInt()
        if (maxScroll > 0 && target > maxScroll) target = maxScroll
        if (maxScroll > 0) scroll.scrollTo(target)
    }
}

// ─────────────────────── 周表头 ───────────────────────

@Composable
private fun WeekHead(weekStart: Long, selectedDay: Long, now: Long, geo: WeekGeo, onPickDay: (Long) -> Unit) {
    // An empty gutter-width box aligns the seven day columns with the grid columns below.
    val colors = OrdoTokens.colors
    val headH = WEEK_WEEKHEAD_HEIGHT.dp
    Row(Modifier.fillMaxWidth().height(headH)) {
        Box(Modifier.width(geo.gridLeft.dp).height(headH))
        for (i in 0 until WEEK_DAY_COUNT) {
            val d = Dates.addDays(weekStart, i.toLong())
            val isToday = Dates.isToday(d, now)
            val isSelected = d == selectedDay
            Column(Modifier.width(geo.columnWidth.dp).height(headH)
                .clickable { onPickDay(d) },
                horizontalAlignment = Alignment.CenterHorizontally) {
                // 周名（12sp 灰）
                Text(Dates.weekdayShort(d), color = colors.textTertiary, fontSize = 12.sp)
                // 圆形日期（26dp；今日=brand 实心白字；选中日=brand 描边 brand 字；其余=textPrimary）
                Box(Modifier.size(26.dp).clip(CircleShape)
                    .background(if (isToday) colors.brand else Color.Transparent)
                    .then(if (isSelected && !isToday) Modifier.border(1.dp, colors.brand, CircleShape) else Modifier),
                    contentAlignment = Alignment.Center) {
                    // Takes characters 8 to 9 of the formatted date, and toInt drops any leading
                    // zero before display.
                    Text(Dates.formatDate(d).substring(8, 10).toInt().toString(),
                        color = when { isToday -> Color.White; isSelected -> colors.brand; else -> colors.textPrimary },
                        fontSize = 13.sp, fontWeight = if (isToday || isSelected) FontWeight.Medium else FontWeight.Normal)
                }
            }
        }
    }
}

// ─────────────────────── 板块（全天区/未排区；点击与拖拽由上层统一处理）───────────────────────

@Composable
private fun Band(label: String, ids: List<Long>, geo: WeekGeo, active: Boolean, labelOf: (Long) -> String,
    tasks: Map<Long, Task>, dragSourceId: Long, bandHeight: Double, categoryColors: Map<Long, String>) {
    // Only cap chips are drawn; the remaining count goes into the "+N" label. labelY vertically
    // centres a 14dp text line in the band.
    val colors = OrdoTokens.colors
    val cap = bandCapacity(geo); val shown = ids.take(cap); val more = ids.size - shown.size
    val chipFontSp = chipFontSize(geo)
    val labelY = ((bandHeight - 14) / 2).toFloat()

    Box(Modifier.fillMaxWidth().height(bandHeight.dp).background(if (active) colors.brandLight else Color.Transparent)) {
        // 板块标签
        Text(label,
            modifier = Modifier.offset(x = 16.0.dp, y = labelY.dp).width(geo.gutterWidth.dp),
            color = colors.textTertiary, fontSize = 10.sp, textAlign = TextAlign.Center)

        // An empty band shows a dash where the first chip would sit.
        if (ids.isEmpty()) { Text("—", modifier = Modifier.offset(x = (geo.gridLeft + BAND_CHIP_GAP).dp, y = labelY.dp), color = colors.textTertiary, fontSize = 11.sp) }
        shown.forEachIndexed { idx, id ->
            val task = tasks[id] ?: return@forEachIndexed
            // The dragged task stays in place as a 25%-opacity outline, and done tasks are drawn
            // at half opacity.
            val dragged = dragSourceId == id
            Row(Modifier.offset(x = bandChipX(idx, geo).dp, y = ((bandHeight - geo.chipHeight) / 2).dp)
                .width(BAND_CHIP_WIDTH.dp).height(geo.chipHeight.dp)
                .clip(RoundedCornerShape(4.dp)).background(if (dragged) Color.Transparent else colors.bgCard)
                .then(if (dragged) Modifier.border(1.dp, colors.brand, RoundedCornerShape(4.dp)) else Modifier)
                .alpha(if (dragged) 0.25f else if (task.done) 0.5f else 1f)
                .padding(horizontal = 3.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // An unknown category gives an empty colour string to customCategoryColor.
                val chipColor = categoryColors[task.categoryId] ?: ""
                Box(Modifier.width(3.dp).height((geo.chipHeight - 8).dp).clip(RoundedCornerShape(2.dp)).background(customCategoryColor(chipColor)))
                Text(labelOf(id), modifier = Modifier.weight(1f).padding(start = 3.dp),
                    color = colors.textPrimary, fontSize = chipFontSp.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
                if (task.repeatRule != "") Text("↻", color = colors.textTertiary, fontSize = 9.sp)
            }
        }
        // The "+N" label sits one gap after the slot that would follow the last shown chip.
        if (more > 0) {
            Text("+$more", modifier = Modifier.offset(x = (bandChipX(shown.size, geo) + BAND_CHIP_GAP).dp, y = labelY.dp),
                color = colors.textSecondary, fontSize = chipFontSp.sp)
        }
    }
}

// ─────────────────────── 时间网格（Canvas 画线 + 任务 chip）───────────────────────

@Composable
private fun TimeGrid(geo: WeekGeo, layout: WeekLayout, tasks: Map<Long, Task>,
    todayIdx: Int, targetDay: Int, targetZone: Int, dragSourceId: Long,
    categoryColors: Map<Long, String>) {
    // The box is the full contentHeight tall and scrolls inside the parent; the chip offsets are
    // content coordinates from layoutWeek.
    val colors = OrdoTokens.colors
    val chipFontSp = chipFontSize(geo)
    val gridH = geo.contentHeight.dp

    Box(Modifier.fillMaxWidth().height(gridH)) {
        // ── 背景：今日列淡色 + 目标列淡色 + 横线 + 竖线 ──
        Canvas(Modifier.fillMaxSize()) {
            // Canvas coordinates are pixels, so every dp value from geo is multiplied by density.
            val x0 = geo.gridLeft.toFloat() * density; val x1 = geo.gridRight.toFloat() * density
            val colW = geo.columnWidth.toFloat() * density

            // ① 今日列淡色底
            if (todayIdx in 0..6) drawRect(colors.brand.copy(alpha = 0.04f),
                topLeft = Offset(colLeft(todayIdx, geo).toFloat() * density, 0f), size = Size(colW, size.height))
            // ② 拖拽目标列淡色底（仅网格/全天区）
            if (targetDay >= 0 && (targetZone == ZONE_GRID || targetZone == ZONE_ALLDAY)) drawRect(colors.brand.copy(alpha = 0.08f),
                topLeft = Offset(colLeft(targetDay, geo).toFloat() * density, 0f), size = Size(colW, size.height))

            // Nineteen horizontal lines are drawn at whole-hour offsets, and eight vertical lines
            // mark the seven columns plus the right edge, all 1dp thick.
            val d = 1.dp.toPx()
            // ③ 19 条横线
            for (h in 0 until 19) {
                val y = (h * geo.hourHeight).toFloat() * density
                drawLine(colors.divider, Offset(x0, y), Offset(x1, y), strokeWidth = d)
            }
            // ④ 8 条竖线（含左右边线）
            for (c in 0 until 8) {
                val x = colLeft(c, geo).toFloat() * density
                drawLine(colors.divider, Offset(x, 0f), Offset(x, size.height), strokeWidth = d)
            }
        }

        // ── 时间刻度文字：格顶下 2dp ──
        for (i in 0 until geo.endHour - geo.startHour) {
            // hourLabel zero-pads single-digit hours, so 9 shows as "09".
            Text(hourLabel(geo.startHour + i),
                modifier = Modifier.offset(x = 16.0.dp, y = (i * geo.hourHeight + 2).dp).width(geo.gutterWidth.dp),
                color = colors.textTertiary, fontSize = chipFontSp.sp, textAlign = TextAlign.Center)
        }

        // ── 网格任务 chip ──
        layout.grid.forEach { pc ->
            GridChip(chip = pc, task = tasks[pc.taskId], geo = geo, chipFontSp = chipFontSp,
                active = dragSourceId == pc.taskId, categoryColors = categoryColors)
        }

        // ── 折叠格 "+N" ──
        layout.folded.forEach { slot ->
            Text("+${slot.hidden}",
                modifier = Modifier.offset(x = (colLeft(slot.dayIndex, geo) + DRAG_CHIP_INSET).dp,
                    y = foldedTop(slot, geo).dp)
                    .width((geo.columnWidth - 2).dp).height(geo.chipHeight.dp)
                    .clip(RoundedCornerShape(4.dp)).background(colors.bgInput),
                color = colors.textSecondary, fontSize = chipFontSp.sp, textAlign = TextAlign.Center)
        }
    }
}

/**
 * A null task still draws an empty chip: a blank title, the category lookup for id 0, and no
 * repeat mark.
 */
@Composable
internal fun GridChip(chip: PlacedChip, task: Task?, geo: WeekGeo, chipFontSp: Int, active: Boolean, categoryColors: Map<Long, String>) {
    val colors = OrdoTokens.colors
    Row(Modifier.offset(x = (colLeft(chip.dayIndex, geo) + DRAG_CHIP_INSET).dp, y = chip.top.dp)
        .width((geo.columnWidth - 2).dp).height(geo.chipHeight.dp)
        .clip(RoundedCornerShape(4.dp)).background(if (active) Color.Transparent else colors.bgCard)
        .then(if (active) Modifier.border(1.dp, colors.brand, RoundedCornerShape(4.dp)) else Modifier)
        .alpha(if (active) 0.25f else if (task?.done == true) 0.5f else 1f)
        .padding(horizontal = 3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // ① 左侧分类色条（3dp）
        Box(Modifier.width(3.dp).height((geo.chipHeight - 6).dp).clip(RoundedCornerShape(2.dp))
            .background(customCategoryColor(categoryColors[task?.categoryId ?: 0L] ?: "")))
        // ② 标题文字
        Text(task?.title ?: "", modifier = Modifier.weight(1f).padding(start = 3.dp),
            color = colors.textPrimary, fontSize = chipFontSp.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
        // The "↻" mark shows only for tasks whose repeat rule is non-empty, matching the rule
        // beginDrag uses to refuse drags.
        if (task != null && task.repeatRule != "") Text("↻", color = colors.textTertiary, fontSize = 9.sp)
    }
}

// ─────────────────────── 幽灵卡片（最后绘制 + 缩放 + 阴影）───────────────────────

@Composable
private fun DragGhost(x: Double, y: Double, title: String, categoryColor: String, geo: WeekGeo) {
    // The ghost is 8dp taller than a chip and shows up to two lines of title one sp larger than
    // chip text.
    val colors = OrdoTokens.colors
    // 放大 6% + 浅阴影，zIndex 置顶
    Row(Modifier.offset(x = x.dp, y = y.dp).zIndex(999f)
        .graphicsLayer { scaleX = 1.06f; scaleY = 1.06f }
        .shadow(elevation = 8.dp, shape = RoundedCornerShape(4.dp))
        .width(GHOST_WIDTH.dp).height((geo.chipHeight + 8).dp)
        .clip(RoundedCornerShape(4.dp)).background(colors.bgCard)
        .alpha(0.9f)
        .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The category bar is filled from the colour string resolved by the caller, which is empty
        // when the category has no entry.
        Box(Modifier.width(3.dp).height((geo.chipHeight - 4).dp).clip(RoundedCornerShape(2.dp))
            .background(customCategoryColor(categoryColor)))
        Text(title, modifier = Modifier.weight(1f).padding(start = 4.dp),
            color = colors.textPrimary, fontSize = (chipFontSize(geo) + 1).sp, maxLines = 2, overflow = TextOverflow.Ellipsis, softWrap = false)
    }
}

// ─────────────────────── 工具 ───────────────────────

internal fun hourLabel(h: Int): String = if (h < 10) "0$h" else "$h"

/**
 * Keeps the ghost's full 120dp width inside the viewport, with its left edge never below 0.
 */
private fun clampGhostX(x: Double, geo: WeekGeo): Double =
    x.coerceAtMost(geo.viewportWidth - GHOST_WIDTH).coerceAtLeast(0.0)

/**
 * The ghost's bottom never goes below gridBottom, and its top never goes above 0.
 */
private fun clampGhostY(y: Double, geo: WeekGeo): Double {
    val max = geo.gridBottom - (geo.chipHeight + 8)
    return if (y > max) max else y.coerceAtLeast(0.0)
}
