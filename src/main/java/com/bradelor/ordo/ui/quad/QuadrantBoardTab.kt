/*
 * Renders the quadrant board tab in Compose from the QuadrantBoardViewModel state, which it
 * collects with lifecycle awareness. On entering composition it reloads once, passes each one-shot
 * toast on and clears it, and wires undo prompts to the model as undo host. Below a header with
 * the axis switch it shows one of four things: a spinner, the chart canvas, an empty tip, or a 2×2
 * grid of bucket cells. The grid looks up each bucket as row*2+col and reuses that index as the
 * priority for the cell's color dot, so the order of state.buckets sets both placement and dot
 * color.
 */
package com.bradelor.ordo.ui.quad

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.bradelor.ordo.core.QuadrantBucket
import com.bradelor.ordo.model.TaskCategory
import com.bradelor.ordo.model.categoryColorArgb
import com.bradelor.ordo.ui.common.UndoSnackbarEffect
import com.bradelor.ordo.ui.common.UndoToast
import com.bradelor.ordo.ui.components.EmptyTip
import com.bradelor.ordo.ui.components.taskKey
import com.bradelor.ordo.ui.theme.Dimens
import com.bradelor.ordo.ui.theme.OrdoTokens
import com.bradelor.ordo.ui.theme.priorityColor

import java.util.HashMap

/**
 * Horizontally each cell pads its inner side by this gap, so the two columns end up 20dp apart,
 * while the single spacer between rows makes only a 10dp vertical gap.
 */
private val CELL_GAP = 10.dp

/** 象限看板：四格网格与轴/曲线图两种视图；数据、轴开关与曲线模式都经 [QuadrantBoardViewModel]。 */
@Composable
fun QuadrantBoardTab(
    onOpenTask: (Long) -> Unit,
    onToast: (String) -> Unit,
    toast: UndoToast = UndoToast { _, _ -> },
    model: QuadrantBoardViewModel = viewModel(),
) {
    val state by model.state.collectAsStateWithLifecycle()

    val colors = OrdoTokens.colors
    // A state.now of zero or below falls back to the wall clock, so the grid always gets a usable
    // timestamp even before the model supplies one.
    val now = if (state.now > 0) state.now else System.currentTimeMillis()

    // Keyed on the categories map, so the color lookup is rebuilt only when that map changes and
    // not on every recomposition.
    val categoryColors = remember(state.categories) { chartCategoryColors(state.categories) }

    // Keyed on Unit, so this runs once each time the tab enters composition; leaving the tab and
    // coming back triggers another reload.
    LaunchedEffect(Unit) { model.reload() }
    // Re-runs whenever the toast value changes; consumeToast is called right after onToast, so
    // each message is handed out once instead of again on a later recomposition.
    LaunchedEffect(state.toast) {
        state.toast?.let { onToast(it); model.consumeToast() }
    }
    UndoSnackbarEffect(prompt = state.undo, undoHost = model, toast = toast)

    Column(Modifier.fillMaxSize().background(colors.bgPage)) {
        Column(
            Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(
                        "四象限", color = colors.textPrimary, fontSize = 28.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        quadrantHeadSubtitle(state),
                        color = colors.textTertiary, fontSize = 12.sp,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                }

                // 轴 / 曲线开关
                Text("轴与曲线", color = colors.textSecondary, fontSize = 12.sp)
                Switch(
                    checked = state.axisOn, onCheckedChange = model::setAxisOn,
                    modifier = Modifier.padding(start = 6.dp)
                )
            }
            // The curve selector appears only in axis mode, because the grid view has no use for a
            // curve mode.
            if (state.axisOn) {
                CurveSegmented(
                    mode = state.curve, onSelect = model::setCurve,
                    modifier = Modifier.padding(top = 10.dp)
                )
            }
        }

        // The spinner appears only while loading with no buckets yet, so a reload over existing
        // data keeps the old content on screen; the check looks at buckets even in chart mode.
        if (state.loading && state.buckets.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = colors.brand)
            }
        } else if (state.axisOn) {
            // 象限图模式
            QuadrantChartCanvas(
                points = state.points,
                categoryColors = categoryColors,
                series = state.series,
                mode = state.curve,
                overdue = state.overdue,
                onOpen = onOpenTask,
                modifier = Modifier.fillMaxWidth().weight(1f).padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 12.dp)
            )
        } else if (state.buckets.isEmpty()) {
            // The empty tip appears only in grid mode; chart mode draws the canvas even when there
            // are no points.
            EmptyTip("还没有任务", "点右下角 + 添加一条任务")
        } else {
            QuadrantGrid(state, now, model, onOpenTask)
        }
    }
}

/**
 * The count shown depends on the mode: with the axis on it is the number of chart points,
 * otherwise it is s.total.
 */
private fun quadrantHeadSubtitle(s: QuadrantBoardUiState): String {
    return if (s.axisOn) {
        "X 轴 = 距截止（越右越急） · Y 轴 = 优先级 P0–P3 · 共 ${s.points.size} 个点"
    } else {
        "重要 = P0/P1 · 紧急 = 已逾期或 24h 内 · 共 ${s.total} 项"
    }
}

/** categoryId → 点色；渲染点色只经 categoryColorArgb，无色时回退 CHART_DOT_FALLBACK。 */
private fun chartCategoryColors(categories: Map<Long, TaskCategory>): Map<Long, Color> {
    // The map is presized to the category count. Each category maps to categoryColorArgb of its
    // color wrapped in Color, or to CHART_DOT_FALLBACK when that returns null. For example, a
    // category with no resolvable color still gets a dot color instead of being left out.
    val map = HashMap<Long, Color>(categories.size)
    categories.forEach { (id, cat) ->
        map[id] = categoryColorArgb(cat.color)?.let(::Color) ?: CHART_DOT_FALLBACK
    }
    return map
}

@Composable
private fun CurveSegmented(
    mode: CurveMode,
    onSelect: (CurveMode) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = OrdoTokens.colors
    val shape = RoundedCornerShape(Dimens.radiusChip)
    Row(
        modifier = modifier
            .clip(shape)
            .background(colors.bgInput)
            .border(Dimens.cardBorder, colors.divider, shape)
            .padding(2.dp),
    ) {
        // Segments follow CurveMode's declaration order. The selected one is drawn on the brand
        // fill with white text, and tapping the selected segment still calls onSelect.
        CurveMode.entries.forEach { m ->
            val active = m == mode
            Text(
                text = m.label,
                color = if (active) Color.White else colors.textSecondary,
                fontSize = 12.sp,
                fontWeight = if (active) FontWeight.Medium else FontWeight.Normal,
                modifier = Modifier
                    .clip(shape)
                    .background(if (active) colors.brand else Color.Transparent)
                    .clickable { onSelect(m) }
                    .padding(horizontal = 14.dp, vertical = 5.dp),
            )
        }
    }
}

@Composable
private fun QuadrantGrid(
    state: QuadrantBoardUiState,
    now: Long,
    model: QuadrantBoardViewModel,
    onOpenTask: (Long) -> Unit,
) {
    // 网格模式：2 × 2 象限单元，按优先级下标取桶
    val buckets = state.buckets
    Column(
        modifier = Modifier.fillMaxSize().padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 12.dp)
    ) {
        // Row 0 holds bucket indices 0 and 1 and row 1 holds 2 and 3. For example, the
        // bottom-right cell is pIdx = 1*2+1 = 3; buckets past index 3 are never reached.
        for (row in 0 until 2) {
            Row(Modifier.fillMaxWidth().weight(1f)) {
                for (col in 0 until 2) {
                    val pIdx = row * 2 + col
                    // A missing bucket becomes a weighted Spacer, so the slot keeps its share of
                    // width and the other cells keep their size and place.
                    val bucket = buckets.getOrNull(pIdx)
                    if (bucket == null) {
                        Spacer(Modifier.weight(1f))
                    } else {
                        QuadrantCell(
                            bucket = bucket,
                            priority = pIdx,
                            state = state,
                            now = now,
                            model = model,
                            onOpenTask = onOpenTask,
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .padding(
                                    start = if (col == 1) CELL_GAP else 0.dp,
                                    end = if (col == 0) CELL_GAP else 0.dp,
                                )
                        )
                    }
                }
            }
            // Added only after the first row, so there is exactly one vertical gap between the two
            // rows and none at the bottom.
            if (row == 0) Spacer(Modifier.fillMaxWidth().height(CELL_GAP))
        }
    }
}

@Composable
private fun QuadrantCell(
    bucket: QuadrantBucket,
    priority: Int,
    state: QuadrantBoardUiState,
    now: Long,
    model: QuadrantBoardViewModel,
    onOpenTask: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = OrdoTokens.colors
    val cellShape = RoundedCornerShape(Dimens.radiusCard)
    Column(
        modifier = modifier
            .clip(cellShape)
            .background(colors.bgCard)
            .border(Dimens.cardBorder, colors.divider, cellShape)
            .padding(12.dp),
    ) {
        // header：色点 + 标题 + 提示 + 数量角标
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The dot color comes from the grid index passed in as priority, not from anything
            // read off the bucket itself.
            Box(
                Modifier.size(10.dp).clip(CircleShape).background(priorityColor(priority))
            )
            Text(
                bucket.title, color = colors.textPrimary, fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(start = 8.dp),
            )
            Spacer(Modifier.width(6.dp))
            // Weight 1 lets the hint take whatever width remains, so the count badge stays on the
            // right edge and a long hint is cut with an ellipsis.
            Text(
                bucket.hint, color = colors.textTertiary, fontSize = 12.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // The padding before clip works as an outer margin next to the hint, and the padding
            // after background works as the inner padding of the pill.
            Text(
                bucket.tasks.size.toString(), color = colors.textSecondary,
                fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .padding(start = 4.dp)
                    .clip(CircleShape)
                    .background(colors.bgInput)
                    .padding(horizontal = 7.dp, vertical = 2.dp),
            )
        }

        // An empty bucket fills the rest of the cell with a centered placeholder, so the cell
        // keeps the height given by its weighted row.
        if (bucket.tasks.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("空", color = colors.textTertiary, fontSize = 13.sp)
            }
        } else {
            // body：象限内任务列表
            val tasks = bucket.tasks
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(top = 8.dp),
                verticalArrangement = Arrangement.spacedBy(0.dp),
            ) {
                // Item keys are built from each task together with state.tick. LazyColumn needs
                // keys to be unique within this list, and a key that changes makes Compose treat
                // that item as a new one.
                items(
                    tasks,
                    key = { task -> taskKey(task, state.tick) },
                ) { task ->
                    QuadrantTaskItem(
                        task = task, now = now,
                        state = state, model = model, onOpenTask = onOpenTask
                    )
                }
            }
        }
    }
}
