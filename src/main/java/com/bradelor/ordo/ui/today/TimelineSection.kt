/*
 * Draws today's 24 hour rows in a fixed-height scrollable viewport, then a band of unscheduled
 * tasks, and lets a long-pressed chip be dragged onto an hour to give it a time block.
 * TimelineSection derives per-hour lists, the unscheduled list and overlap ids from the task list,
 * and it owns all drag state. One pointer handler on the content column hit-tests the press in dp
 * through hitChip and chipIndexAt, follows the finger, and maps it to an hour through hourAtGhost.
 * TimelineRow, UnscheduledBand and TimelineChip redraw from that state, and TimelineGhost follows
 * the finger. A release reports either a blocked reason through onBlocked or a plan through
 * onDrop.
 */
package com.bradelor.ordo.ui.today

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.bradelor.ordo.core.TIMELINE_ROW_COUNT
import com.bradelor.ordo.core.TIMELINE_SCROLL_HOUR
import com.bradelor.ordo.core.TimeblockPlan
import com.bradelor.ordo.core.TimeblockRange
import com.bradelor.ordo.core.timeblockHourLabel
import com.bradelor.ordo.core.planTimeblockDrop
import com.bradelor.ordo.core.timeblockRangesOf
import com.bradelor.ordo.core.timeblockRejectReason
import com.bradelor.ordo.core.timeblockRejectText
import com.bradelor.ordo.core.TB_REJECT_NONE
import com.bradelor.ordo.core.timelineHourAt
import com.bradelor.ordo.core.timelineOverlapIds
import com.bradelor.ordo.core.timelineSlots
import com.bradelor.ordo.core.timelineUnscheduled
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.ui.theme.OrdoTokens
import com.bradelor.ordo.ui.theme.customCategoryColor

// 今日时间线:24 个小时格 + 待排带;长按任务 chip 拖进小时格改时间段。

/* 网格几何(dp)。 */
private const val ROW_H = 28.0
/**
 * Width of the hour-label column; chipIndexAt treats any x below it as outside every chip column,
 * so hit columns start right after it.
 */
private const val GUTTER_W = 44.0
private const val CHIP_W = 104.0
private const val CHIP_GAP = 6.0
/**
 * Chips drawn per row and per band, and also the bound on hit-test column indices, so tasks past
 * this count show only in the "+N" text and cannot be dragged.
 */
private const val CHIP_MAX = 2
/**
 * Height of the unscheduled band; hitChip counts y from VIEWPORT_H to VIEWPORT_H + BAND_H, that is
 * 300 to 334 dp, as the band.
 */
private const val BAND_H = 34.0
/**
 * Visible grid height; 24 rows of ROW_H make 672 dp of content, so the scroll range is 372 dp.
 */
private const val VIEWPORT_H = 300.0

/* 拖影尺寸。 */
private const val GHOST_W = 132.0
private const val GHOST_H = 30.0

// 未命中 chip 时的任务 id 哨兵。
private const val HIT_NONE = 0L

/**
 * onDrop receives the dragged task id and the plan for the hour under the finger, onBlocked
 * receives the reason string when the drop is refused, and onOpen fires on a plain tap of any
 * chip.
 */
@Composable
fun TimelineSection(
    day: Long,
    tasks: List<Task>,
    defaultMinutes: Int,
    categoryColors: Map<Long, String>,
    onDrop: (Long, TimeblockPlan) -> Unit,
    onBlocked: (String) -> Unit,
    onOpen: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = OrdoTokens.colors
    // Pixels per dp; pointer positions and scroll.value are divided by it so hit testing runs in
    // the same dp units as the layout constants.
    val density = LocalDensity.current.density
    // Shared by the viewport's verticalScroll and the gesture handler, which reads scroll.value to
    // turn a viewport y into a content y.
    val scroll = rememberScrollState()

    // 排布由 (tasks, day) 决定。
    val slots = remember(tasks, day) { timelineSlots(tasks, day) }
    val unscheduled = remember(tasks, day) { timelineUnscheduled(tasks, day) }
    // Keyed on tasks only, unlike slots and unscheduled, which also depend on day.
    val overlapIds = remember(tasks) { timelineOverlapIds(tasks) }
    // Used to find the dragged task's title and the task for the drop check; with duplicate ids
    // associateBy keeps the last one.
    val taskMap = remember(tasks) { tasks.associateBy { it.id } }

    // 拖拽状态。
    var dragActive by remember { mutableStateOf(false) }
    // HIT_NONE while idle; compared with each chip id to choose which chip to draw as the faded
    // placeholder.
    var dragId by remember { mutableStateOf(HIT_NONE) }
    // Finger position in dp relative to the content column, refreshed on every pointer event of a
    // drag.
    var ghostX by remember { mutableStateOf(0.0) }
    var ghostY by remember { mutableStateOf(0.0) }
    var ghostTitle by remember { mutableStateOf("") }
    // Hour under the finger, or -1 outside the viewport; it highlights one row and is read on
    // release as the drop hour.
    var targetHour by remember { mutableStateOf(-1) }

    // 首开 / 跨天:把 8 点行滚入视野,不超过最大滚动量。
    LaunchedEffect(day) {
        // Example at density 2: maxPx = (672 − 300) × 2 = 744 and targetPx = 8 × 28 × 2 = 448, so
        // the 8 o'clock row lands at the top. Keyed on day, so task changes do not scroll.
        val maxPx = ((ROW_H * TIMELINE_ROW_COUNT - VIEWPORT_H) * density).toInt().coerceAtLeast(0)
        val targetPx = (ROW_H * TIMELINE_SCROLL_HOUR * density).toInt()
        scroll.scrollTo(if (maxPx > 0) targetPx.coerceAtMost(maxPx) else targetPx)
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(colors.bgCard)
            .padding(vertical = 10.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "今日时间线",
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                color = colors.textPrimary,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                "默认 $defaultMinutes 分钟 · 长按拖进小时格",
                fontSize = 11.sp,
                color = colors.textTertiary,
            )
        }

        // The empty state needs both no unscheduled tasks and no task in any hour row.
        val allSlotsEmpty = slots.all { it.isEmpty() }
        if (unscheduled.isEmpty() && allSlotsEmpty) {
            Text(
                "今天还没有排时间段，长按任务拖进小时格",
                modifier = Modifier.padding(start = 12.dp, top = 8.dp, end = 12.dp),
                fontSize = 11.sp,
                color = colors.textTertiary,
            )
            // Leaves the Column early, so neither the grid nor the gesture handler is composed.
            return@Column
        }

        // clipToBounds keeps the ghost, which moves by offset, from drawing outside the card.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp)
                .clipToBounds(),
        ) {
            // 内容列上的拖拽手势;day、tasks、defaultMinutes 变化时重启。
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .pointerInput(day, tasks, defaultMinutes) {
                        awaitEachGesture {
                            // requireUnconsumed = false lets a press that a child has already
                            // consumed still start this gesture.
                            val down = awaitFirstDown(requireUnconsumed = false)
                            val hitId = hitChip(
                                down.position.x / density.toDouble(),
                                down.position.y / density.toDouble(),
                                scroll.value / density.toDouble(),
                                slots,
                                unscheduled,
                            )
                            // A press outside every chip returns without consuming anything, so
                            // scrolling and taps proceed as usual.
                            if (hitId == HIT_NONE) return@awaitEachGesture
                            // Returns null when the pointer lifts or is consumed before the
                            // long-press timeout; such a gesture ends with no drag.
                            val longPress = awaitLongPressOrCancellation(down.id) ?: return@awaitEachGesture

                            // Setting these before the loop fades the source chip and shows the
                            // ghost; dragActive also disables the viewport's scrolling, so
                            // scroll.value holds still for the whole drag.
                            dragId = hitId
                            ghostTitle = taskMap[hitId]?.title.orEmpty()
                            dragActive = true
                            var position = longPress.position
                            while (true) {
                                ghostX = position.x / density.toDouble()
                                ghostY = position.y / density.toDouble()
                                // Example: finger at y = 50 dp with scroll at 224 dp checks
                                // content y 274 dp.
                                targetHour = hourAtGhost(ghostY, scroll.value / density.toDouble())
                                // The loop ends when the original pointer drops out of the event
                                // or is released.
                                val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                                if (!change.pressed) break
                                // Consuming each move keeps other handlers from reacting to the
                                // drag.
                                change.consume()
                                position = change.position
                            }

                            // Hour and task are read before the state is cleared, because
                            // targetHour is reset to -1 just below.
                            val hour = targetHour
                            val task = taskMap[hitId]
                            dragActive = false
                            targetHour = -1
                            dragId = HIT_NONE
                            // Releasing over the band or below the grid leaves hour at -1, so
                            // nothing is dropped and no callback fires.
                            if (task != null && hour >= 0) {
                                // The check receives the full tasks list, not only this day's
                                // slots.
                                val blocked = timeblockBlockedReason(task, tasks, day, hour, defaultMinutes)
                                if (blocked != null) {
                                    onBlocked(blocked)
                                } else {
                                    // The plan depends only on day, the hour and defaultMinutes,
                                    // not on the task's previous time.
                                    onDrop(task.id, timeblockPlanAt(day, hour, defaultMinutes,
                                        timeblockRangesOf(tasks.filter { it.id != task.id })))
                                }
                            }
                        }
                    },
            ) {
                // 可滚动视口:24 个小时行;拖拽中禁止滚动。
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(VIEWPORT_H.dp)
                        .verticalScroll(scroll, enabled = !dragActive),
                ) {
                    // Fixed content height of 672 dp, which sets the scroll range that hitChip and
                    // hourAtGhost assume.
                    Column(modifier = Modifier.fillMaxWidth().height((ROW_H * TIMELINE_ROW_COUNT).dp)) {
                        for (h in 0 until TIMELINE_ROW_COUNT) {
                            // activeId is HIT_NONE unless a drag is running, so no chip fades
                            // while idle.
                            TimelineRow(
                                hour = h,
                                tasks = slots[h],
                                active = targetHour == h,
                                activeId = if (dragActive) dragId else HIT_NONE,
                                overlapIds = overlapIds,
                                categoryColors = categoryColors,
                                onOpen = onOpen,
                            )
                        }
                    }
                }

                // 待排带 —— 首 2 个 chip,"+N" 溢出。
                if (unscheduled.isNotEmpty()) {
                    // Placed directly below the 300 dp viewport, which is where hitChip looks for
                    // band hits.
                    UnscheduledBand(
                        tasks = unscheduled,
                        activeId = if (dragActive) dragId else HIT_NONE,
                        categoryColors = categoryColors,
                        onOpen = onOpen,
                    )
                }
            }

            // 拖影。
            if (dragActive) {
                // y is capped at 672 dp; the hour label is empty when the finger is outside
                // the viewport, and TimelineGhost then omits it.
                TimelineGhost(
                    x = ghostX,
                    y = ghostY.coerceAtMost(ROW_H * TIMELINE_ROW_COUNT),
                    title = ghostTitle,
                    hourLabel = if (targetHour >= 0) timeblockHourLabel(targetHour) else "",
                )
            }
        }
    }
}

/**
 * Same chip layout as an hour row under a "待排" label, but overlap is never marked here.
 */
@Composable
private fun UnscheduledBand(
    tasks: List<Task>,
    activeId: Long,
    categoryColors: Map<Long, String>,
    onOpen: (Long) -> Unit,
) {
    val colors = OrdoTokens.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(BAND_H.dp)
            .padding(start = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "待排",
            modifier = Modifier.width(40.dp),
            fontSize = 10.sp,
            color = colors.textTertiary,
        )
        // Example: 5 unscheduled tasks give 2 chips and the text "+3".
        val shown = minOf(tasks.size, CHIP_MAX)
        for (i in 0 until shown) {
            val t = tasks[i]
            TimelineChip(
                title = t.title,
                categoryColor = categoryColors[t.categoryId].orEmpty(),
                done = t.done,
                overlap = false,
                dragging = activeId == t.id,
                modifier = Modifier
                    .width(CHIP_W.dp)
                    .padding(end = CHIP_GAP.dp)
                    .clickable { onOpen(t.id) },
            )
        }
        if (tasks.size > CHIP_MAX) {
            Text(
                "+${tasks.size - CHIP_MAX}",
                fontSize = 10.sp,
                color = colors.textSecondary,
            )
        }
    }
}

/**
 * One hour row: a label column of GUTTER_W, up to CHIP_MAX chips, and a brandLight background
 * while it is the drop target.
 */
@Composable
private fun TimelineRow(
    hour: Int,
    tasks: List<Task>,
    active: Boolean,
    activeId: Long,
    overlapIds: Set<Long>,
    categoryColors: Map<Long, String>,
    onOpen: (Long) -> Unit,
) {
    val colors = OrdoTokens.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(ROW_H.dp)
            .background(if (active) colors.brandLight else Color.Transparent),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = timeblockHourLabel(hour),
            modifier = Modifier.width(GUTTER_W.dp).padding(start = 4.dp),
            fontSize = 10.sp,
            color = colors.textTertiary,
        )
        val shown = minOf(tasks.size, CHIP_MAX)
        for (i in 0 until shown) {
            val t = tasks[i]
            // Overlap marking comes from overlapIds, computed across all tasks.
            TimelineChip(
                title = t.title,
                categoryColor = categoryColors[t.categoryId].orEmpty(),
                done = t.done,
                overlap = t.id in overlapIds,
                dragging = activeId == t.id,
                modifier = Modifier
                    .width(CHIP_W.dp)
                    .padding(end = CHIP_GAP.dp)
                    .clickable { onOpen(t.id) },
            )
        }
        if (tasks.size > CHIP_MAX) {
            Text("+${tasks.size - CHIP_MAX}", fontSize = 10.sp, color = colors.textSecondary)
        }
    }
}

/**
 * Chip style rules: dragging gives a transparent fill, a brand border and 0.30 alpha; overlap
 * alone gives the brand border; done alone gives 0.5 alpha. Dragging wins over done, and the
 * border width is 0 when neither dragging nor overlap applies.
 */
@Composable
private fun TimelineChip(
    title: String,
    categoryColor: String,
    done: Boolean,
    overlap: Boolean,
    dragging: Boolean,
    modifier: Modifier = Modifier,
) {
    val colors = OrdoTokens.colors
    val shape = RoundedCornerShape(4.dp)
    Row(
        modifier = modifier
            .height(24.dp)
            .clip(shape)
            .background(if (dragging) Color.Transparent else colors.bgInput)
            .border(
                width = if (overlap || dragging) 1.dp else 0.dp,
                color = if (overlap || dragging) colors.brand else Color.Transparent,
                shape = shape,
            )
            .alpha(if (dragging) 0.30f else if (done) 0.5f else 1f)
            .padding(horizontal = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 分类色竖条。
        Box(
            modifier = Modifier
                .width(3.dp)
                .height(14.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(customCategoryColor(categoryColor)),
        )
        // Kept to one line and ellipsized so a long title never widens the chip.
        Text(
            title,
            modifier = Modifier.padding(start = 3.dp),
            fontSize = 10.sp,
            color = colors.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * offset moves only where the ghost is drawn, not where it is laid out, and zIndex(999f) draws it
 * above its sibling rows and band. It takes no pointer input itself.
 */
@Composable
private fun TimelineGhost(
    x: Double,
    y: Double,
    title: String,
    hourLabel: String,
) {
    val colors = OrdoTokens.colors
    val shape = RoundedCornerShape(6.dp)
    Row(
        modifier = Modifier
            .offset(x.dp, y.dp)
            .zIndex(999f)
            .shadow(8.dp, shape)
            .width(GHOST_W.dp)
            .height(GHOST_H.dp)
            .clip(shape)
            .background(colors.brand)
            .alpha(0.92f)
            .padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title whatever width is left, so the hour label on the right stays
        // visible.
        Text(
            title,
            modifier = Modifier.weight(1f),
            color = Color.White,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            fontSize = 11.sp,
        )
        if (hourLabel.isNotEmpty()) {
            Text(hourLabel, modifier = Modifier.padding(start = 4.dp), color = Color.White, fontSize = 10.sp)
        }
    }
}

/* ── 辅助函数 ─────────────────────────────────────────────────────────────── */

// 拖放前的拦截:已完成或重复任务给出提示文案,可排时返回 null。
private fun timeblockBlockedReason(task: Task, tasks: List<Task>, day: Long, hour: Int, minutes: Int): String? {
    val reason = timeblockRejectReason(task.done, task.repeatRule)
    return if (reason == TB_REJECT_NONE) null else timeblockRejectText(reason)
}

// 落到 [hour] 的时间段;[existing] 为其他任务已占的时段,用于标记重叠。
private fun timeblockPlanAt(day: Long, hour: Int, minutes: Int, existing: List<TimeblockRange> = emptyList()): TimeblockPlan =
    planTimeblockDrop(day, hour, minutes, existing)

// 视口内 y(加滚动量)对应的小时;y 落在视口外时 -1。
internal fun hourAtGhost(viewportY: Double, scrollDp: Double): Int {
    val y = viewportY
    // A y above the viewport or over the band gives -1; exactly 300 still counts as inside.
    if (y < 0 || y > VIEWPORT_H) return -1
    // Adding scrollDp turns the viewport y into a content y, e.g. 50 + 224 = 274.
    return timelineHourAt(y + scrollDp, ROW_H)
}

// 两档命中测试:视口内的小时行或其下方的待排带;未命中时返回 HIT_NONE。
internal fun hitChip(
    x: Double,
    y: Double,
    scrollDp: Double,
    slots: List<List<Task>>,
    unscheduled: List<Task>,
): Long {
    // The column is checked first; a press in the label column or past the last chip column never
    // reaches the row lookup.
    val chipIndex = chipIndexAt(x)
    if (chipIndex < 0) return HIT_NONE
    if (y < VIEWPORT_H) {
        // Row = truncated (y + scroll) / 28; y = 50 with scroll 224 gives 274 / 28 = 9.78, so row
        // 9. getOrNull guards against a row past the slot list.
        val row = slots.getOrNull(((y + scrollDp) / ROW_H).toInt()) ?: return HIT_NONE
        // A column beyond that row's task count, such as column 1 in a row holding one task, is a
        // miss.
        return row.getOrNull(chipIndex)?.id ?: HIT_NONE
    }
    // Band hits ignore scroll, since the band sits below the scrolling viewport.
    val band = VIEWPORT_H + BAND_H
    if (y < band) {
        return unscheduled.getOrNull(chipIndex)?.id ?: HIT_NONE
    }
    return HIT_NONE
}

// x 处的 chip 列号(0/1),不在 chip 列时 -1。
private fun chipIndexAt(x: Double): Int {
    if (x < GUTTER_W) return -1
    val idx = ((x - GUTTER_W) / CHIP_W).toInt()
    return if (idx in 0 until CHIP_MAX) idx else -1
}
