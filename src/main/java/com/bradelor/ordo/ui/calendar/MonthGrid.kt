/*
 * Renders a month calendar as rows of day cells, each showing a date, an optional solar-term
 * label, up to MONTH_MAX_CHIPS task chips with a +N badge, a mark dot and a focus bar, and lets
 * the user drag a chip onto another day. MonthGrid keeps the drag state in remembered Compose
 * state plus a MonthDragContext, and one pointerInput on the root Box runs dragChipsInput. That
 * gesture hit-tests presses in dp against the layout constants and calls startDrag, then
 * updateDrag for each move, then endDrag on release. startDrag can refuse through onBlocked, and
 * endDrag clears the state before passing the task id and a resolved MonthDropPlan to onDrop.
 * Cells read the shared state to outline the dragged chip and highlight the target, while
 * MonthDragGhost follows the pointer.
 */
package com.bradelor.ordo.ui.calendar

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import kotlin.math.hypot

import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.core.FOCUS_BLOCK_LOW
import com.bradelor.ordo.core.FOCUS_BLOCK_MID
import com.bradelor.ordo.core.FOCUS_BLOCK_NONE
import com.bradelor.ordo.core.MONTH_COLS
import com.bradelor.ordo.core.MONTH_DROP_OK
import com.bradelor.ordo.core.MONTH_MAX_CHIPS
import com.bradelor.ordo.core.MonthDropPlan
import com.bradelor.ordo.core.cellDay
import com.bradelor.ordo.core.chipIndexOf
import com.bradelor.ordo.core.hitMonthCell
import com.bradelor.ordo.core.monthDragBlockReason
import com.bradelor.ordo.core.resolveMonthDrop
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.ui.theme.Motion
import com.bradelor.ordo.ui.theme.OrdoTokens

/**
 * These Double dp values are used only for hit-testing and must stay equal to the Dp sizes used by
 * the layout below. If a layout size changes without its twin, presses resolve to the wrong cell
 * or chip.
 */
private const val PAGE_PADDING_DP = 8.0
private const val CELL_ROW_HEIGHT_DP = 56.0
private const val DAY_ROW_HEIGHT_DP = 22.0
private const val CHIP_TOP_DP = 24.0
private const val CHIP_ROW_HEIGHT_DP = 13.0
private const val CELL_TOP_PADDING_DP = 2.0
/**
 * The ghost is drawn this far up and left of the pointer so the finger does not cover it. A
 * pointer at (100, 80) dp puts its top-left at (84, 52).
 */
private const val GHOST_LIFT_Y_DP = 28f
private const val GHOST_LIFT_X_DP = 16f
private const val GHOST_SCALE_FROM = 0.92f

private val cellRowHeight = 56.dp
private val focusBarHeight = 3.dp
private val dayRowHeight = 22.dp
private val chipRowHeight = 13.dp
private val cellTopPadding = 2.dp
private val pagePadding = 8.dp
private val ghostWidth = 100.dp

/**
 * 月历网格：每 7 格一行。
 *
 * 每日格子显示日期与节气、当天任务（最多 2 条，超出显示 +N）；无任务且已标记时显示小点；
 * 专注强度以底部色条显示。
 *
 * 根容器用单个 [Modifier.pointerInput] 处理任务在格子间的拖拽，拖拽中显示幽灵卡片。
 */
@Composable
fun MonthGrid(
    cells: List<Long>,
    selected: Long,
    anchor: Long,
    marked: Set<Long>,
    now: Long,
    onSelect: (Long) -> Unit,
    modifier: Modifier = Modifier,
    chips: Map<Long, List<Task>> = emptyMap(),
    onDrop: (Long, MonthDropPlan) -> Unit = { _, _ -> },
    onBlocked: (String) -> Unit = {},
    focusLevels: Map<Long, Int> = emptyMap(),
    jieqi: Map<Long, String> = emptyMap(),
) {
    // Pointer positions arrive in pixels, and the gesture divides them by this factor so they
    // share dp units with the constants.
    val density = LocalDensity.current.density

    // 拖拽状态
    val dragActive = remember { mutableStateOf(false) }
    // 0L is the "no drag" value. Cells compare their chip ids against it to decide which chip to
    // outline.
    val dragTaskId = remember { mutableStateOf(0L) }
    val dragTitle = remember { mutableStateOf("") }
    val ghostX = remember { mutableFloatStateOf(0f) }
    val ghostY = remember { mutableFloatStateOf(0f) }
    // -1 means no cell is highlighted as the drop target. Otherwise it indexes into cells.
    val targetIndex = remember { mutableStateOf(-1) }
    // Carries the dragged task and its source and target cell indexes from startDrag through
    // updateDrag to endDrag.
    val drag = remember { MonthDragContext() }

    BoxWithConstraints(modifier.fillMaxWidth()) {
        // The usable width after the horizontal page padding on both sides. At 360 dp wide this is
        // 344 dp, so each of the seven columns is about 49.14 dp.
        val gridWidthDp = maxWidth.value - PAGE_PADDING_DP * 2

        Box(
            Modifier
                .fillMaxWidth()
                .pointerInput(cells, chips, gridWidthDp) {
                    // Keyed on cells, chips and the grid width so the gesture coroutine restarts
                    // with the current values whenever they change. A restart cancels the running
                    // handler, including any drag in progress.
                    try {
                        // The callbacks close over the same state holders the cells read, so every
                        // drag step shows up in the next recomposition. A press must travel 12 dp
                        // before it counts as a drag.
                        dragChipsInput(
                            density = density,
                            gridLeftDp = PAGE_PADDING_DP,
                            cellWidthDp = gridWidthDp / MONTH_COLS,
                            thresholdDp = 12.0,
                            cells = cells,
                            chips = chips,
                            startDragAt = { chipId, title, gx, gy ->
                                startDrag(
                                    chipId = chipId,
                                    startGx = gx,
                                    startGy = gy,
                                    chips = chips,
                                    onBlocked = onBlocked,
                                    cellWidthDp = gridWidthDp / MONTH_COLS,
                                    ctx = drag,
                                    title = title,
                                    dragTitle = dragTitle,
                                    dragTaskId = dragTaskId,
                                    activeTargetIdx = targetIndex,
                                    ghostX = ghostX,
                                    ghostY = ghostY,
                                    dragActive = dragActive,
                                )
                            },
                            updateDrag = { gx, gy ->
                                updateDrag(
                                    gx = gx,
                                    gy = gy,
                                    cellWidthDp = gridWidthDp / MONTH_COLS,
                                    cellsSize = cells.size,
                                    activeTargetIdx = targetIndex,
                                    ctx = drag,
                                    ghostX = ghostX,
                                    ghostY = ghostY,
                                )
                            },
                            endDrag = {
                                endDrag(
                                    dragTaskId = dragTaskId,
                                    dragActive = dragActive,
                                    ctx = drag,
                                    cells = cells,
                                    onDrop = onDrop,
                                    endReset = {
                                        targetIndex.value = -1
                                    },
                                )
                            },
                        )
                    } finally {
                        // A cancelled drag is cleared without dropping the task.
                        dragActive.value = false
                        // awaitEachGesture loops until cancelled, so this block runs only when the
                        // handler is cancelled, for example on a key change or when the grid
                        // leaves composition.
                        dragTaskId.value = 0L
                        drag.task = null
                        drag.fromIndex = -1
                        drag.toIndex = -1
                        targetIndex.value = -1
                    }
                },
        ) {
            // The horizontal padding equals PAGE_PADDING_DP, which the gesture passes as the
            // grid's left edge. There is no top padding, which is why hit tests use 0.0 as the
            // top.
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = pagePadding),
            ) {
                // idx = weekIdx * MONTH_COLS + dayIdx is the cell's position in cells, so it matches the
                // targetIndex index space. In a 42-cell list, week 2, day 3 is index 17. A final
                // row shorter than seven would stretch its cells, because each cell takes weight
                // 1.
                val weeks = cells.chunked(MONTH_COLS)
                weeks.forEachIndexed { weekIdx, week ->
                    Row(Modifier.fillMaxWidth().height(cellRowHeight)) {
                        week.forEachIndexed { dayIdx, ts ->
                            val idx = weekIdx * MONTH_COLS + dayIdx
                            val cellChips = chips[ts].orEmpty()
                            // Outside a drag every cell gets 0L, so a leftover dragTaskId never
                            // outlines a chip.
                            val cellDragId = if (dragActive.value) dragTaskId.value else 0L
                            // Only the one cell whose index equals targetIndex is highlighted, and
                            // only while a drag is active.
                            val isTarget = dragActive.value && targetIndex.value == idx
                            MonthCell(
                                modifier = Modifier.weight(1f),
                                ts = ts,
                                selected = selected,
                                anchor = anchor,
                                marked = marked.contains(ts),
                                now = now,
                                chips = cellChips,
                                dragTaskId = cellDragId,
                                isDropTarget = isTarget,
                                onSelect = onSelect,
                                focusLevel = focusLevels[ts] ?: FOCUS_BLOCK_NONE,
                                jieqi = jieqi[ts],
                            )
                        }
                    }
                }
            }

            // The ghost is composed after the Column in the same Box, so it draws above the cells.
            // Its offset uses the same root coordinates as the pointer.
            if (dragActive.value) {
                MonthDragGhost(
                    x = ghostX.value,
                    y = ghostY.value,
                    title = dragTitle.value,
                )
            }
        }
    }
}

@Composable
private fun MonthCell(
    modifier: Modifier,
    ts: Long,
    selected: Long,
    anchor: Long,
    marked: Boolean,
    now: Long,
    chips: List<Task>,
    dragTaskId: Long,
    isDropTarget: Boolean,
    onSelect: (Long) -> Unit,
    focusLevel: Int,
    jieqi: String?,
) {
    val c = OrdoTokens.colors
    val isSelected = ts == selected
    // Days from neighbouring months, compared by month start against anchor, get dimmed text.
    val sameMonth = Dates.startOfMonth(ts) == Dates.startOfMonth(anchor)
    // Today gets an outline ring and medium weight, but the ring is dropped when today is also
    // selected.
    val isToday = Dates.sameDay(ts, now)

    val shape = RoundedCornerShape(6.dp)
    // The drop-target highlight follows isDropTarget, which MonthGrid only sets during a drag.
    val cellBg = if (isDropTarget) c.brandLight else Color.Transparent
    // The 1 dp padding comes before clip, so neighbouring cells keep a gap. clickable comes after
    // clip, so the ripple stays inside the rounded shape. The cell's own click still works because
    // the drag gesture never consumes a press that stays within the threshold.
    Column(
        modifier
            .fillMaxHeight()
            .padding(1.dp)
            .clip(shape)
            .background(cellBg)
            .then(if (isDropTarget) Modifier.border(1.dp, c.brand, shape) else Modifier)
            .clickable { onSelect(ts) }
            .padding(top = cellTopPadding),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 日期行：居中日期，左侧节气，右侧 +N 角标
        Box(
            Modifier
                .fillMaxWidth()
                .height(dayRowHeight),
            contentAlignment = Alignment.Center,
        ) {
            // A filled brand circle marks the selected day, and an outline marks today when it is
            // not selected.
            Box(
                Modifier
                    .size(20.dp)
                    .clip(CircleShape)
                    .background(if (isSelected) c.brand else Color.Transparent)
                    .then(if (isToday && !isSelected) Modifier.border(1.dp, c.brand, CircleShape) else Modifier),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    dayOfMonth(ts).toString(),
                    color =
                        if (isSelected) {
                            Color.White
                        } else if (sameMonth) {
                            c.textPrimary
                        } else {
                            // Out-of-month dates use a half-transparent tertiary colour unless
                            // selected, because selection always wins with white.
                            c.textTertiary.copy(alpha = 0.5f)
                        },
                    fontSize = 12.sp,
                    fontWeight = if (isToday || isSelected) FontWeight.Medium else FontWeight.Normal,
                )
            }
            // The label sits at the start edge of the day row, sharing it with the centred date
            // and the end-aligned badge.
            if (jieqi != null) {
                Text(
                    jieqi,
                    modifier = Modifier.align(Alignment.CenterStart).padding(start = 1.dp),
                    color = if (sameMonth) c.brand else c.textTertiary.copy(alpha = 0.5f),
                    fontSize = 7.sp,
                    maxLines = 1,
                )
            }
            // +N 溢出角标（超过 2 条时）
            val extra = chips.size - MONTH_MAX_CHIPS
            // Counts only chips beyond the visible ones. With MONTH_MAX_CHIPS = 2, five tasks show
            // "+3", and two tasks give 0, so no badge appears.
            if (extra > 0) {
                Text(
                    "+$extra",
                    modifier = Modifier.align(Alignment.CenterEnd).padding(end = 2.dp),
                    color = if (isDropTarget) c.brand else c.textTertiary,
                    fontSize = 8.sp,
                    maxLines = 1,
                )
            }
        }
        // 当日任务：最多 2 条；无任务且已标记时显示小点
        if (chips.isEmpty()) {
            // The mark dot appears only for a day with no chips. It turns white on the selected
            // day so it stays visible.
            if (marked) {
                Box(
                    Modifier
                        .padding(top = 2.dp)
                        .size(4.dp)
                        .clip(CircleShape)
                        .background(if (isSelected) Color.White else c.brand),
                )
            }
        } else {
            // Only the first MONTH_MAX_CHIPS chips are drawn. dragChipsInput caps its chip
            // hit-test at the same count, so hidden tasks cannot be picked up.
            for (chip in chips.take(MONTH_MAX_CHIPS)) {
                // The source chip stays in place with an outline while the ghost shows it moving.
                val isDragging = dragTaskId == chip.id
                MonthChipLine(chip, isDragging)
            }
        }
        // Takes the remaining height so the focus bar sits at the bottom of the cell whatever the
        // chip count.
        Spacer(Modifier.weight(1f))
        // 专注强度条
        if (focusLevel > FOCUS_BLOCK_NONE) {
            // Drawn only when the level is above FOCUS_BLOCK_NONE, so a day missing from
            // focusLevels shows no bar.
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 3.dp)
                    .height(focusBarHeight)
                    .clip(RoundedCornerShape(2.dp))
                    .background(focusLevelColor(focusLevel, isSelected)),
            )
        }
    }
}

/** 专注强度色：1 brandLight / 2 brand / 其余 brandDeep；选中日用半透明白色。 */
@Composable
private fun focusLevelColor(
    level: Int,
    selected: Boolean,
): Color {
    val c = OrdoTokens.colors
    // Selection overrides the level, so a selected day always shows the same translucent white
    // bar.
    if (selected) return Color.White.copy(alpha = 0.85f)
    return when (level) {
        FOCUS_BLOCK_LOW -> c.brandLight
        FOCUS_BLOCK_MID -> c.brand
        else -> c.brandDeep
    }
}

/**
 * 月视图每日任务条。
 *
 * 未完成：[bgInput] 底色、[textSecondary] 字色；
 * 已完成走 [textTertiary] 字色 + 删除线；拖拽中的任务改为透明底 + 描边。
 */
@Composable
private fun MonthChipLine(
    task: Task,
    isDragging: Boolean,
) {
    val c = OrdoTokens.colors
    // The 1 dp padding sits before clip and background, leaving a visible gap between stacked
    // chips inside the fixed 13 dp row.
    Text(
        task.title,
        modifier =
            Modifier
                .fillMaxWidth()
                .height(chipRowHeight)
                .padding(horizontal = 1.dp, vertical = 1.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(if (isDragging) Color.Transparent else c.bgInput)
                .then(
                    if (isDragging) {
                        Modifier.border(1.dp, c.divider, RoundedCornerShape(3.dp))
                    } else {
                        Modifier
                    },
                ).padding(horizontal = 3.dp),
        color = if (task.done) c.textTertiary else c.textSecondary,
        fontSize = 9.sp,
        textDecoration = if (task.done) TextDecoration.LineThrough else TextDecoration.None,
        lineHeight = 11.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

/** 月视图拖拽幽灵：卡片底 + 品牌色描边 + 阴影 + 出现时 scale 0.92→1。 */
@Composable
private fun MonthDragGhost(
    x: Float,
    y: Float,
    title: String,
) {
    val c = OrdoTokens.colors
    // Starts below full size, and LaunchedEffect raises the target to 1 after the first
    // composition. animateFloatAsState then animates 0.92 to 1. The ghost is composed only while a
    // drag is active, so each new drag replays this lift.
    val liftedScale = remember { mutableFloatStateOf(GHOST_SCALE_FROM) }
    val scale =
        animateFloatAsState(
            targetValue = liftedScale.value,
            animationSpec = Motion.fast(),
            label = "month_ghost",
        )
    LaunchedEffect(Unit) { liftedScale.value = 1f }

    // zIndex 9 keeps the ghost above sibling content. The scale is applied before the shadow and
    // card shape, so the whole card grows.
    Text(
        title,
        modifier =
            Modifier
                .offset((x - GHOST_LIFT_X_DP).dp, (y - GHOST_LIFT_Y_DP).dp)
                .zIndex(9f)
                .graphicsLayer {
                    // Reading the animated value inside the graphicsLayer block updates the layer
                    // on each frame without recomposing the Text.
                    scaleX = scale.value
                    scaleY = scale.value
                }.shadow(
                    6.dp,
                    RoundedCornerShape(4.dp),
                ).width(ghostWidth)
                .clip(RoundedCornerShape(4.dp))
                .background(c.bgCard)
                .border(1.dp, c.brand, RoundedCornerShape(4.dp))
                .padding(horizontal = 6.dp, vertical = 4.dp),
        color = c.textPrimary,
        fontSize = 11.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

// 取 formatDate 结果的末两位作为日
private fun dayOfMonth(ts: Long): Int = Dates.formatDate(ts).takeLast(2).toIntOrNull() ?: 0

// ─────────────────────── 拖拽（格子坐标均为 dp，相对网格根容器）───────────────────────

/**
 * Chip drag on the month grid. A press on one of the two visible chips of a cell becomes a drag
 * once the pointer moves more than [thresholdDp]; presses elsewhere are left to the cell's click.
 * [startDragAt] gets the chip's task id, title and the press point and says whether the drag
 * started; [updateDrag] gets each later pointer position; [endDrag] runs on release.
 */
internal suspend fun PointerInputScope.dragChipsInput(
    density: Float,
    gridLeftDp: Double,
    cellWidthDp: Double,
    thresholdDp: Double,
    cells: List<Long>,
    chips: Map<Long, List<Task>>,
    startDragAt: (Long, String, Double, Double) -> Boolean,
    updateDrag: (Double, Double) -> Unit,
    endDrag: () -> Unit,
) {
    // Each loop handles one press from down to release. The loop runs until the pointerInput
    // coroutine is cancelled.
    awaitEachGesture {
        // The cells' own clicks may consume the down, so consumed downs are accepted too.
        val down = awaitFirstDown(requireUnconsumed = false)
        // Pointer offsets are divided by the density before hit-testing the grid.
        val x = (down.position.x / density).toDouble()
        val y = (down.position.y / density).toDouble()
        // Maps the dp press point to a cell index over a grid spanning from gridLeftDp to
        // gridLeftDp plus MONTH_COLS cell widths, with rows of CELL_ROW_HEIGHT_DP. A negative
        // index means the press missed the grid.
        val index = hitMonthCell(x, y, gridLeftDp, 0.0, gridLeftDp + cellWidthDp * MONTH_COLS, CELL_ROW_HEIGHT_DP)
        val chipList = chips[cellDay(cells, index)].orEmpty()
        // index / MONTH_COLS is the row, so this is the press's offset from its row top. With
        // seven columns, index 17 is row 2, and y = 130 gives 130 - 112 = 18 dp.
        val localY = y - index / MONTH_COLS * CELL_ROW_HEIGHT_DP
        // Only the visible chip rows are eligible. A press outside them gives a negative ci and
        // the gesture is left to the cell's click.
        val ci = chipIndexOf(localY, CHIP_TOP_DP, CHIP_ROW_HEIGHT_DP, minOf(chipList.size, MONTH_MAX_CHIPS))
        if (index < 0 || ci < 0) return@awaitEachGesture
        // The chip is fixed at press time. Later movement changes only the target, never which
        // task is dragged.
        val chip = chipList[ci]
        var dragging = false
        // Follows only the pointer that went down. The loop ends when that pointer is released or
        // no longer reported.
        while (true) {
            val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
            if (!change.pressed) break
            val gx = (change.position.x / density).toDouble()
            val gy = (change.position.y / density).toDouble()
            if (!dragging) {
                // Within the threshold the press stays a tap on the cell.
                if (hypot(gx - x, gy - y) < thresholdDp) continue
                // The original press point is passed, not the current one. The ghost first appears
                // where the chip was grabbed and then jumps to the pointer on the updateDrag call
                // just below.
                dragging = startDragAt(chip.id, chip.title, x, y)
                // A refused drag leaves the rest of the gesture alone.
                if (!dragging) break
            }
            // Events are consumed only during an active chip drag.
            change.consume()
            // Runs for every event once dragging, including the event that crossed the threshold.
            updateDrag(gx, gy)
        }
        // endDrag runs whenever a drag started, whether the pointer was released or vanished. A
        // cancelled coroutine skips it, and MonthGrid's finally block clears the state instead.
        if (dragging) endDrag()
    }
}

/**
 * Picks up the chip [chipId]. A done or repeating task is refused through [onBlocked] and no drag
 * starts. The target starts at the source cell, so releasing without moving resolves the drop to
 * the same day.
 */
internal fun startDrag(
    chipId: Long,
    startGx: Double,
    startGy: Double,
    chips: Map<Long, List<Task>>,
    onBlocked: (String) -> Unit,
    cellWidthDp: Double,
    ctx: MonthDragContext,
    title: String,
    dragTitle: MutableState<String>,
    dragTaskId: MutableState<Long>,
    activeTargetIdx: MutableState<Int>,
    ghostX: MutableFloatState,
    ghostY: MutableFloatState,
    dragActive: MutableState<Boolean>,
): Boolean {
    // Searches every day's list and takes the first task with this id. An id not found in chips
    // refuses the drag without calling onBlocked.
    val task = chips.values.firstNotNullOfOrNull { list -> list.firstOrNull { it.id == chipId } } ?: return false
    val reason = monthDragBlockReason(task)
    // Any reason other than MONTH_DROP_OK is passed to onBlocked as the message, and
    // dragChipsInput then leaves the gesture.
    if (reason != MONTH_DROP_OK) {
        onBlocked(reason)
        return false
    }
    // Uses the same grid bounds as dragChipsInput, so it yields the same source index the press
    // was hit-tested to.
    val index = hitMonthCell(startGx, startGy, PAGE_PADDING_DP, 0.0, PAGE_PADDING_DP + cellWidthDp * MONTH_COLS, CELL_ROW_HEIGHT_DP)
    ctx.task = task
    ctx.fromIndex = index
    ctx.toIndex = index
    dragTitle.value = title
    dragTaskId.value = task.id
    activeTargetIdx.value = index
    // The ghost starts at the press point in dp. updateDrag moves it from then on.
    ghostX.floatValue = startGx.toFloat()
    ghostY.floatValue = startGy.toFloat()
    // Once this is true, cells outline the chip and highlight the source cell, and the ghost is
    // composed with the title and position set above.
    dragActive.value = true
    return true
}

/** Moves the ghost to ([gx], [gy]) and the drop target to the cell under it (-1 = none). */
internal fun updateDrag(
    gx: Double,
    gy: Double,
    cellWidthDp: Double,
    cellsSize: Int,
    activeTargetIdx: MutableState<Int>,
    ctx: MonthDragContext,
    ghostX: MutableFloatState,
    ghostY: MutableFloatState,
) {
    // The ghost follows the pointer even outside the grid, while the target may become -1.
    ghostX.floatValue = gx.toFloat()
    ghostY.floatValue = gy.toFloat()
    val index = hitMonthCell(gx, gy, PAGE_PADDING_DP, 0.0, PAGE_PADDING_DP + cellWidthDp * MONTH_COLS, CELL_ROW_HEIGHT_DP)
    // Positions in the grid's box past the last cell, such as the empty end of a short final row,
    // give an index at or beyond cellsSize. These become -1, so no cell is highlighted. A miss
    // from hitMonthCell is already negative and passes through unchanged.
    val target = if (index < cellsSize) index else -1
    ctx.toIndex = target
    activeTargetIdx.value = target
}

/**
 * Ends the drag. The dragged task is read before the drag state is cleared, so [onDrop] still
 * receives it with the plan for the source and target days.
 */
internal fun endDrag(
    dragTaskId: MutableState<Long>,
    dragActive: MutableState<Boolean>,
    ctx: MonthDragContext,
    cells: List<Long>,
    onDrop: (Long, MonthDropPlan) -> Unit,
    endReset: () -> Unit,
) {
    val task = ctx.task
    // Both day lookups happen before the indexes are reset to -1 below. A target of -1 is passed
    // to cellDay as is, and the plan for that case comes from resolveMonthDrop.
    val fromDay = cellDay(cells, ctx.fromIndex)
    val toDay = cellDay(cells, ctx.toIndex)
    // Clearing these removes the ghost and the chip outline on the next recomposition.
    dragActive.value = false
    dragTaskId.value = 0L
    ctx.task = null
    ctx.fromIndex = -1
    ctx.toIndex = -1
    // Clears the highlighted target through the caller's lambda, since targetIndex is not passed
    // in directly.
    endReset()
    // onDrop runs last, after all drag state is cleared, and only when a task was being dragged.
    if (task != null) onDrop(task.id, resolveMonthDrop(task, fromDay, toDay))
}
