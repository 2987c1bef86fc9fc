/*
 * Shows tasks on a two-by-two priority board and lets the user long-press a card and drag it into
 * another quadrant. QuadrantScreen collects the view model's state and passes the tasks to
 * QuadrantGrid. QuadrantGrid splits them into four lists with splitQuadrants and draws one
 * QuadCell per list. All cells share one QuadGridState holding the drag, the target quadrant, the
 * expanded cell and the measured geometry. The grid and cells record their positions during layout
 * before hitAt can match anything. On release the cell turns the task and target into a
 * QuadrantDropPlan and hands it to the view model's applyDrop.
 */
package com.bradelor.ordo.ui.quad

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.core.QUAD_CARD_GAP
import com.bradelor.ordo.core.QUAD_CARD_HEIGHT
import com.bradelor.ordo.core.QUAD_CELL_HEAD_HEIGHT
import com.bradelor.ordo.core.QUAD_CORNER_RADIUS
import com.bradelor.ordo.core.QUAD_EXPAND_LIMIT
import com.bradelor.ordo.core.QUAD_GAP
import com.bradelor.ordo.core.QUAD_NONE
import com.bradelor.ordo.core.QUAD_PAGE_LIMIT
import com.bradelor.ordo.core.QUAD_PAGE_PADDING
import com.bradelor.ordo.core.QUAD_Q1
import com.bradelor.ordo.core.QUAD_Q2
import com.bradelor.ordo.core.QUAD_Q3
import com.bradelor.ordo.core.QUAD_Q4
import com.bradelor.ordo.core.QuadrantDropPlan
import com.bradelor.ordo.core.buildQuadGeo
import com.bradelor.ordo.core.hitQuadrant
import com.bradelor.ordo.core.isImportant
import com.bradelor.ordo.core.isUrgent
import com.bradelor.ordo.core.planQuadrantDrop
import com.bradelor.ordo.core.quadrantTitle
import com.bradelor.ordo.core.splitQuadrants
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.ui.calendar.UndoBar
import com.bradelor.ordo.ui.theme.OrdoTokens
import com.bradelor.ordo.ui.theme.priorityColor
import kotlin.math.roundToInt

/**
 * Hosts the board: loads once on first composition, forwards view-model toasts and passes
 * applyDrop down as the drop callback; the grid also calls onToast directly for its own messages.
 */
@Composable
fun QuadrantScreen(
    onClose: () -> Unit,
    onOpenTask: (Long) -> Unit,
    onToast: (String) -> Unit,
    viewModel: QuadrantViewModel = viewModel()
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val c = OrdoTokens.colors
    // A state.now of zero or less falls back to the wall clock, so the summary, the split and the
    // urgency checks always get a real time.
    val now = if (state.now > 0) state.now else System.currentTimeMillis()

    LaunchedEffect(Unit) { viewModel.load() }
    // 一次性事件：toast 触发后立即消费
    val toast = state.toast
    // Keyed on the toast text, so a new message reruns the effect; it reads state.toast again
    // instead of the captured value, and consumeToast is called right after the message is
    // forwarded.
    LaunchedEffect(toast) {
        state.toast?.let {
            onToast(it)
            viewModel.consumeToast()
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(c.bgPage)
            .statusBarsPadding()
    ) {
        // 顶部栏：返回 / 标题 / 含已完成
        Row(
            Modifier
                .fillMaxWidth()
                .height(44.dp)
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "‹",
                color = c.textPrimary,
                fontSize = 22.sp,
                modifier = Modifier
                    .size(44.dp)
                    .clickable { onClose() }
                    .semantics { contentDescription = "返回" }
                    .padding(top = 4.dp, start = 8.dp)
            )
            Text("四象限", color = c.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            // Toggling calls the view model; since showDone is one of the grid's remember keys,
            // the quadrants are split again when it changes.
            val showDone = state.showDone
            Text(
                if (showDone) "含已完成 ✓" else "含已完成",
                color = if (showDone) c.brand else c.textTertiary,
                fontSize = 13.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(c.bgInput)
                    .clickable { viewModel.toggleShowDone() }
                    .padding(horizontal = 10.dp, vertical = 4.dp)
            )
        }

        // 汇总行
        Text(
            summaryText(state.tasks, now),
            color = c.textTertiary,
            fontSize = 13.sp,
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 4.dp)
        )

        // While visible, the bar sits between the summary and the grid, and the grid's weighted
        // height shrinks to make room.
        if (state.undoVisible) {
            UndoBar(state.undoText, viewModel::undo, viewModel::dismissUndo)
        }

        // 四象限网格
        QuadrantGrid(
            tasks = state.tasks,
            now = now,
            tick = state.tick,
            showDone = state.showDone,
            onDrop = viewModel::applyDrop,
            onOpenTask = onOpenTask,
            onToast = onToast,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
        )

        // 底部：无任务时的提示
        if (state.tasks.isEmpty() && !state.loading) {
            // Shown only after loading has finished and the list is still empty, so it does not
            // flash during the first load.
            Text(
                "还没有任务，点右下角 + 新建",
                color = c.textTertiary,
                fontSize = 14.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp)
            )
        }
    }
}

/** 汇总：只统计未完成任务。 */
private fun summaryText(tasks: List<Task>, now: Long): String {
    // Done tasks skip all three counters; each open task adds to pending, and isImportant and
    // isUrgent decide on their own whether it also counts as important, urgent or both.
    var pending = 0
    var important = 0
    var urgent = 0
    for (t in tasks) {
        if (t.done) continue
        pending++
        if (isImportant(t.priority)) important++
        if (isUrgent(t.dueAt, now)) urgent++
    }
    return "未完成 $pending · 重要 $important · 紧急 $urgent"
}

/**
 * 四象限网格：
 *   - 2×2 等分格子，10dp 间距；
 *   - 长按拖拽：ghost 跟手；落点按坐标命中判定；
 *   - 高亮目标格：拖到的格子加亮边。
 */
@Composable
private fun QuadrantGrid(
    tasks: List<Task>,
    now: Long,
    tick: Int,
    showDone: Boolean,
    onDrop: (Long, QuadrantDropPlan) -> Unit,
    onOpenTask: (Long) -> Unit,
    onToast: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // 拖拽态：当前正在拖的任务 id；拖的卡位置传入 hit-test 用于 highlight。
    val grid = androidx.compose.runtime.remember { QuadGridState() }
    // The density is passed to every cell, which uses it for the pixel measures and hit tests in
    // the drag gesture.
    val density = LocalDensity.current
    // Recomputed only when tasks, now, tick or showDone change; tick lets the caller force a fresh
    // split even when the task list and time are unchanged.
    val cells = androidx.compose.runtime.remember(tasks, now, tick, showDone) {
        splitQuadrants(tasks, now, showDone)
    }
    // 回调刷新不重启拖拽手势。
    grid.onDrop = onDrop
    grid.onOpenTask = onOpenTask
    grid.onToast = onToast
    // 拖拽结束后短暂忽略 click（取消长按后触发的迟到 click）。
    LaunchedEffect(grid.suppressClick) {
        // Keyed on the flag's value: each change to true starts a 300 ms timer that clears it, and
        // a change back to false, such as a card click eating the late click, cancels the pending
        // timer.
        if (grid.suppressClick) {
            kotlinx.coroutines.delay(300)
            grid.suppressClick = false
        }
    }
    Box(
        modifier = modifier.onGloballyPositioned {
            // Records the grid root's coordinates and pixel size; cells measure their top-left
            // against these coordinates, and hitAt returns QUAD_NONE until a size has been stored.
            grid.gridCoords = it
            grid.gridSize = it.size
        }
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(QUAD_PAGE_PADDING.dp),
            verticalArrangement = Arrangement.spacedBy(QUAD_GAP.dp)
        ) {
            // 上排 1 / 2，下排 3 / 4
            Row(
                Modifier.fillMaxWidth().weight(1f),
                horizontalArrangement = Arrangement.spacedBy(QUAD_GAP.dp),
                verticalAlignment = Alignment.Top
            ) {
                // All four cells receive the same state object, so only one cell can be expanded
                // or highlighted at any time.
                QuadCell(grid, QUAD_Q1, cells.q1, now, includeDone = showDone, density, Modifier.weight(1f))
                QuadCell(grid, QUAD_Q2, cells.q2, now, includeDone = showDone, density, Modifier.weight(1f))
            }
            Row(
                Modifier.fillMaxWidth().weight(1f),
                horizontalArrangement = Arrangement.spacedBy(QUAD_GAP.dp),
                verticalAlignment = Alignment.Top
            ) {
                QuadCell(grid, QUAD_Q3, cells.q3, now, includeDone = showDone, density, Modifier.weight(1f))
                QuadCell(grid, QUAD_Q4, cells.q4, now, includeDone = showDone, density, Modifier.weight(1f))
            }
        }
        // The ghost is the Box's last child, so it draws above all cells, and its offset uses the
        // same grid-root coordinates as the cells' recorded top-lefts.
        if (grid.dragActive) {
            DragGhost(grid.dragTitle, grid.dragPriority, grid.ghostPos)
        }
    }
}

/** 跟手拖拽幽灵：任务卡，offset 跟随手指位置（覆盖在网格之上）。 */
@Composable
private fun DragGhost(title: String, priority: Int, pos: androidx.compose.ui.geometry.Offset) {
    // The ghost's top-left corner is placed at pos, so the card hangs below and to the right of
    // the finger; its size is fixed at 140 by 54 dp whatever the cell width.
    val c = OrdoTokens.colors
    val w = 140.dp
    val h = 54.dp
    val shape = RoundedCornerShape(8.dp)
    Row(
        Modifier
            .offset { IntOffset(pos.x.roundToInt(), pos.y.roundToInt()) }
            .width(w)
            .height(h)
            .shadow(6.dp, shape)
            .clip(shape)
            .background(c.bgCard)
            .border(1.dp, c.brand, shape)
            .padding(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.width(3.dp).height(30.dp).clip(RoundedCornerShape(2.dp)).background(priorityColor(priority))
        )
        Text(
            title,
            color = c.textPrimary,
            fontSize = 13.sp,
            modifier = Modifier.padding(start = 6.dp),
            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * Draws one quadrant: a header with counts, a scrolling card list capped by the expand state, and
 * a row for hidden cards. It also owns the drag gesture for its cards and writes drag progress
 * into the shared state, which the grid reads to draw the ghost and every cell reads for its
 * highlight.
 */
@Composable
private fun QuadCell(
    s: QuadGridState,
    q: Int,
    list: List<Task>,
    now: Long,
    includeDone: Boolean,
    density: androidx.compose.ui.unit.Density,
    modifier: Modifier = Modifier
) {
    val c = OrdoTokens.colors
    val shape = RoundedCornerShape(QUAD_CORNER_RADIUS.dp)
    // expandedQuad is one shared field, so expanding this cell collapses whichever cell was
    // expanded before.
    val expanded = s.expandedQuad == q
    val active = s.targetQuad == q && s.dragActive
    // 折叠态只渲染前 40 条；展开态渲染前 200 条。>200 提示精筛。
    val limit = if (expanded) QUAD_EXPAND_LIMIT else QUAD_PAGE_LIMIT
    // With a limit of 40, a list of 45 shows the first 40 and hiddenCount is 5; the counts below
    // still use the full list.
    val visible = if (list.size > limit) list.subList(0, limit) else list
    val hiddenCount = list.size - visible.size
    val undone = list.count { !it.done }
    val doneCount = list.count { it.done }
    // With showDone on, 3 open and 2 done tasks give "3 +2"; with it off, or with no done tasks,
    // only the open count shows.
    val headerCount = if (includeDone && doneCount > 0) "$undone +$doneCount" else "$undone"
    // 命中/手势用的像素度量
    val headPx = with(density) { QUAD_CELL_HEAD_HEIGHT.dp.toPx() }
    // The pitch is card height plus gap because QuadCard pads its bottom by QUAD_CARD_GAP outside
    // its fixed height, and the list column adds no top padding; changing either layout breaks the
    // press-to-index mapping in onDragStart.
    val cardPx = with(density) { (QUAD_CARD_HEIGHT + QUAD_CARD_GAP).dp.toPx() } // 卡 54 + 间距 ~8
    // The same scroll state drives the list below and is read in onDragStart, so a press on a
    // scrolled list still maps to the card under the finger.
    val scroll = rememberScrollState()
    Column(
        modifier = modifier
            .fillMaxSize()
            .onGloballyPositioned { coords ->
                // 相对 grid 根（s.gridCoords）
                val root = s.gridCoords
                // This top-left is later added to the cell-local press point to place the ghost in
                // grid coordinates; it falls back to zero while the grid has not yet recorded its
                // coordinates.
                val pos = if (root == null) Offset.Zero else root.localPositionOf(coords, Offset.Zero)
                s.cellTopLeft[q] = pos
            }
            .clip(shape)
            .background(if (active) c.brandLight else c.bgCard)
            .border(
                width = if (active) 1.dp else 0.dp,
                color = if (active) c.brand else Color.Transparent,
                shape = shape
            )
            // 拖拽手势：长按后拖出 ghost，松手按命中结果落位；
            // 短按仍走子项 clickable → 打开任务详情。
            .pointerInput(q, list) {
                // Long press on a card starts a drag. The pressed card is found from off.y, which
                // is relative to this cell: subtract the header height, add the list's scroll offset,
                // then divide by the card pitch. For example, at density 2 with no scroll,
                // off.y = 200px gives (200 - 68) / 124 ≈ 1.06,
                // so index 1. getOrNull returns null for an index past the visible cards, and then
                // no drag starts.
                detectDragGesturesAfterLongPress(
                    onDragStart = { off ->
                        // 找按下位置对应的卡索引（header + padding 之外）
                        val idx = ((off.y - headPx + scroll.value) / cardPx).toInt()
                        val t = visible.getOrNull(idx) ?: return@detectDragGesturesAfterLongPress
                        if (t.repeatRule != "") {
                            // A task whose repeatRule is not empty never starts a drag;
                            // suppressClick is set so a click that may follow the long press does
                            // not open the task, and the toast explains why.
                            s.suppressClick = true
                            s.onToast("重复任务请按系列修改")
                            return@detectDragGesturesAfterLongPress
                        }
                        val cStart = s.cellTopLeft[q] ?: Offset.Zero
                        val firstPos = cStart + off
                        s.dragActive = true
                        s.suppressClick = true
                        s.dragTaskId = t.id
                        s.dragTitle = t.title
                        s.dragPriority = t.priority
                        s.ghostPos = firstPos
                        // 立刻按按下位置算一次命中（不等第一次 onDrag）。
                        s.targetQuad = hitAt(s, density, s.ghostPos)
                    },
                    onDrag = { change, dragAmount ->
                        if (s.dragActive) {
                            // The change is consumed to mark the move as handled; the ghost
                            // position adds up the raw deltas from its start point, and the target
                            // is hit-tested again on every move so the highlight follows the
                            // ghost.
                            change.consume()
                            s.ghostPos += dragAmount
                            s.targetQuad = hitAt(s, density, s.ghostPos)
                        }
                    },
                    onDragEnd = {
                        if (s.dragActive) {
                            // Id and target are read before the reset, because the reset sets
                            // targetQuad to QUAD_NONE.
                            val id = s.dragTaskId
                            val target = s.targetQuad
                            s.dragActive = false
                            s.targetQuad = QUAD_NONE
                            // The task is looked up again in this cell's list. If it is gone, or
                            // the release landed outside every quadrant, no drop is reported.
                            // Otherwise planQuadrantDrop turns task, target and now into the plan
                            // passed to onDrop; suppressClick stays set until the timer or the
                            // next click clears it.
                            val t = list.firstOrNull { it.id == id } ?: return@detectDragGesturesAfterLongPress
                            if (target != QUAD_NONE) {
                                s.onDrop(id, planQuadrantDrop(t, target, now))
                            }
                        }
                    },
                    onDragCancel = {
                        s.dragActive = false
                        s.targetQuad = QUAD_NONE
                    }
                )
            }
    ) {
        // header
        Row(
            Modifier
                .fillMaxWidth()
                .height(QUAD_CELL_HEAD_HEIGHT.dp)
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                quadrantTitle(q),
                color = quadTitleColor(q),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                maxLines = 1
            )
            // The collapse link appears only in the expanded cell and clears the shared expansion.
            if (expanded) {
                Text(
                    "收起",
                    color = c.brand,
                    fontSize = 13.sp,
                    modifier = Modifier
                        .clickable { s.expandedQuad = QUAD_NONE }
                        .padding(start = 4.dp)
                )
            }
            Text(
                headerCount,
                color = c.textSecondary,
                fontSize = 13.sp,
                modifier = Modifier
                    .padding(start = 4.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(c.bgInput)
                    .padding(horizontal = 7.dp, vertical = 2.dp)
            )
        }
        // 区域主体：可滚列表 / 空槽
        Box(Modifier.fillMaxWidth().weight(1f)) {
            // An empty list shows a dash instead of the scroll column; the drag gesture still
            // runs, but onDragStart finds no card and returns.
            if (list.isEmpty()) {
                Text(
                    "—",
                    color = c.textTertiary,
                    fontSize = 16.sp,
                    modifier = Modifier.align(Alignment.Center)
                )
            } else {
                Column(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(scroll)
                        .padding(horizontal = 6.dp)
                ) {
                    for (t in visible) {
                        QuadCard(t, now, onClick = {
                            // 仅当未在拖拽且无迟到 click 时才触发进入详情
                            if (!s.dragActive && !s.suppressClick) {
                                s.onOpenTask(t.id)
                            } else {
                                // A click during a drag or inside the suppression window is
                                // swallowed and clears the flag, so only one late click is eaten.
                                s.suppressClick = false
                            }
                        })
                    }
                }
            }
        }
        // 底部「还有 N 条」
        if (hiddenCount > 0) {
            // Shown only when the list is longer than the current limit; the count is the full
            // list size minus the visible cards.
            Text(
                "还有 $hiddenCount 条 ›",
                color = c.textTertiary,
                fontSize = 13.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(24.dp)
                    .clickable {
                        // With a page limit of 40 and an expand limit of 200, 150 tasks expand the
                        // cell in place. With 250 tasks the cell stays collapsed and a toast is
                        // shown instead, since even the expanded view could not show them all.
                        if (list.size > QUAD_EXPAND_LIMIT) {
                            s.expandedQuad = QUAD_NONE
                            s.onToast("该象限任务过多，请到清单页筛选")
                        } else {
                            s.expandedQuad = if (expanded) QUAD_NONE else q
                        }
                    }
                    .padding(horizontal = 8.dp)
            )
        }
    }
}

/** 按 ghostPos 命中象限（换算为 dp 坐标） */
private fun hitAt(s: QuadGridState, density: androidx.compose.ui.unit.Density, pos: Offset): Int {
    // Converts the ghost's pixel position and the grid's pixel size to dp, then lets buildQuadGeo
    // and hitQuadrant decide the quadrant; the test point is the ghost's top-left, which is the
    // finger position.
    val size = s.gridSize
    if (size == androidx.compose.ui.unit.IntSize.Zero) return QUAD_NONE
    // For example, a 720 by 1200 px grid at density 2 becomes a 360 by 600 dp geometry, and a
    // ghost at 300, 400 px is tested at 150, 200 dp.
    val geo = buildQuadGeo(size.width / density.density, size.height / density.density)
    return hitQuadrant(pos.x / density.density, pos.y / density.density, geo)
}

/**
 * 象限卡片：左侧 3x36 细色条（radius 2）+ 标题（15sp 单行省略）+
 * 格式化时间（12sp 灰色）+ priority<=1 的「高/紧急」标签（11sp）。
 */
@Composable
private fun QuadCard(task: Task, now: Long, onClick: () -> Unit) {
    // A fixed-height row whose bottom gap sits outside the bordered area, so each card takes
    // exactly the pitch QuadCell uses to turn a press position into a card index.
    val c = OrdoTokens.colors
    val shape = RoundedCornerShape(8.dp)
    Row(
        Modifier
            .fillMaxWidth()
            .padding(bottom = QUAD_CARD_GAP.dp)
            .height(QUAD_CARD_HEIGHT.dp)
            .clip(shape)
            .background(c.bgCard)
            .border(1.dp, c.divider, shape)
            .clickable { onClick() }
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 细色条：3×36，radius 2
        Box(
            Modifier
                .width(3.dp)
                .height(36.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(priorityColor(task.priority))
        )
        Column(
            Modifier
                .weight(1f)
                .padding(start = 8.dp),
            verticalArrangement = Arrangement.Center
        ) {
            Text(
                task.title,
                color = if (task.done) c.textTertiary else c.textPrimary,
                fontSize = 15.sp,
                textDecoration = if (task.done) TextDecoration.LineThrough else TextDecoration.None,
                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                maxLines = 1
            )
            // 时间 + 「高/紧急」
            Row(
                Modifier.fillMaxWidth().padding(top = 2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The time text uses the same now as the rest of the screen, so cards and the
                // summary agree on the moment.
                Text(
                    Dates.formatTaskTime(task, now),
                    color = c.textTertiary,
                    fontSize = 12.sp
                )
                Spacer(Modifier.weight(1f))
                // Only priority values of 1 or less get a label: 0 reads 紧急, and any other value
                // reaching here reads 高.
                if (task.priority <= 1) {
                    Text(
                        priorityLabelText(task.priority),
                        color = priorityColor(task.priority),
                        fontSize = 11.sp
                    )
                }
            }
        }
    }
}

private fun priorityLabelText(priority: Int): String = if (priority == 0) "紧急" else "高"

@Composable
private fun quadTitleColor(q: Int): Color {
    val c = OrdoTokens.colors
    // Q1 to Q3 each get their own color; Q4 and any other value, including QUAD_NONE, fall back to
    // the tertiary text color.
    return when (q) {
        QUAD_Q1 -> c.danger
        QUAD_Q2 -> c.brand
        QUAD_Q3 -> c.warning
        else -> c.textTertiary
    }
}
