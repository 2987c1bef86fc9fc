/*
 * Renders the statistics screen with Compose from StatsViewModel state. Below a row of range chips
 * it shows an error card, a computing placeholder, or the completion, focus, quadrant and trend
 * cards. The screen collects model.state with lifecycle awareness and asks the model to reload
 * once when it enters composition. Tapping a chip calls setRange, and the recomposed state then
 * drives every card. Core helpers such as ringGeometry, trendPoints and quadrantBars do the
 * arithmetic, so these composables only turn their results into layout and drawing calls inside
 * the shared StatCard container.
 */
package com.bradelor.ordo.ui.stats

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.bradelor.ordo.core.FocusDayStat
import com.bradelor.ordo.core.QUAD_Q1
import com.bradelor.ordo.core.QUAD_Q2
import com.bradelor.ordo.core.QUAD_Q3
import com.bradelor.ordo.core.StatsRange
import com.bradelor.ordo.core.StatsResult
import com.bradelor.ordo.core.focusBlockLabel
import com.bradelor.ordo.core.focusMinutesText
import com.bradelor.ordo.core.quadrantBars
import com.bradelor.ordo.core.ringGeometry
import com.bradelor.ordo.core.statsRangeText
import com.bradelor.ordo.core.trendPeak
import com.bradelor.ordo.core.trendPoints
import com.bradelor.ordo.ui.theme.Dimens
import com.bradelor.ordo.ui.theme.OrdoTokens

@Composable
fun StatsScreen(
    onBack: () -> Unit = {},
    isEmbedded: Boolean = false,
    model: StatsViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so
    // changes made in the background appear when the screen returns.
    val state by model.state.collectAsStateWithLifecycle()
    val colors = OrdoTokens.colors

    // Keyed on Unit, this runs once each time the screen enters composition, not on every
    // recomposition; leaving and coming back triggers another reload.
    LaunchedEffect(Unit) { model.reload() }

    // Only the standalone screen gets status-bar padding and the top bar; when embedded, the title
    // is drawn inside the scrolling column instead.
    Column(
        Modifier
            .fillMaxSize()
            .background(colors.bgPage)
            .then(if (!isEmbedded) Modifier.statusBarsPadding() else Modifier),
    ) {
        if (!isEmbedded) {
            // 顶部栏：返回 + 居中标题
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Dimens.md, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier
                        .heightIn(min = Dimens.touchRow)
                        .clickable(onClick = onBack),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("‹ 返回", color = colors.textSecondary, fontSize = 15.sp)
                }
                // Two equal-weight spacers split the leftover width evenly, so the title is
                // centered between the back button and its invisible twin.
                Spacer(Modifier.weight(1f))
                Text(
                    "统计复盘",
                    color = colors.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The transparent text repeats the back label at the same size so both sides have
                // equal width; without it the title would sit right of center.
                Spacer(Modifier.weight(1f))
                // 右侧占位，保持标题居中
                Text("‹ 返回", color = Color.Transparent, fontSize = 15.sp)
            }
        }

        // weight(1f) gives the scrolling column the height left under the top bar, which bounds it
        // as verticalScroll requires.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Dimens.md),
        ) {
            if (isEmbedded) {
                Text(
                    "统计复盘",
                    color = colors.textPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 12.dp),
                )
            }

            val result = state.result
            // The range label always shows; the date span is appended only once a result exists,
            // so while loading only the label appears.
            val dateText = state.range.label +
                (result?.let { " · ${statsRangeText(it.start, it.end)}" } ?: "")
            Text(dateText, color = colors.textTertiary, fontSize = 12.sp,
                modifier = Modifier.padding(top = 4.dp, bottom = 8.dp))

            // 维度切换芯片行
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // One chip per StatsRange entry in declaration order, selected when equal to
                // state.range; every chip, including the last, is followed by an 8dp gap.
                StatsRange.entries.forEach { r ->
                    RangeChip(r.label, r == state.range) { model.setRange(r) }
                    Spacer(Modifier.width(8.dp))
                }
            }

            // Error and result are checked separately, so if both are set the error card appears
            // above the result cards.
            state.error?.let { err ->
                StatCard(title = "统计") {
                    Text(err, color = colors.danger, fontSize = 13.sp)
                }
            }

            // The placeholder appears only when there is neither a result nor an error.
            if (result != null) {
                StatsCards(result)
                FocusCard(state)
                QuadrantCard(result)
                TrendCard(result)
            } else if (state.error == null) {
                // 未出错但也无结果时，明示状态，不空白
                StatCard(title = "统计") {
                    Text("正在算…", color = colors.textTertiary, fontSize = 13.sp)
                }
            }

            Spacer(Modifier.height(Dimens.lg))
        }
    }
}

@Composable
private fun StatsCards(result: StatsResult) {
    val colors = OrdoTokens.colors
    StatCard(title = "完成与逾期") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CompletionRing(result)
            Spacer(Modifier.width(Dimens.md))
            Column(Modifier.weight(1f)) {
                // Done and overdue counts come straight from the result; the caption below gives
                // the rate as done ÷ (done + overdue).
                NumberRow(result.done.toString(), "完成", colors.success)
                Spacer(Modifier.height(Dimens.sm))
                NumberRow(result.pendingOverdue.toString(), "逾期", colors.danger)
            }
        }
        Text(
            "口径：完成 ÷（完成 + 逾期）；本期没有到期任务时显示「—」",
            color = colors.textTertiary,
            fontSize = 11.sp,
            modifier = Modifier.padding(top = Dimens.sm),
        )
    }
}

/** 圆环尺寸与描边宽度（弧与轨道同宽）。 */
private val ringSize: Dp = 132.dp
/**
 * The same width is used for the track circle and the progress arc.
 */
private val ringStroke: Dp = 10.dp

@Composable
private fun CompletionRing(result: StatsResult) {
    val colors = OrdoTokens.colors
    Box(Modifier.size(ringSize), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // 整圈轨道 + 从顶部顺时针的进度弧，二者同宽
            val g = ringGeometry(result.completionRate, size.minDimension, ringStroke.toPx())
            // Without a center argument drawCircle uses the canvas center, so the track is a full
            // ring around the middle of the square box.
            drawCircle(
                color = colors.divider,
                radius = g.radius,
                style = Stroke(width = g.stroke),
            )
            // The arc is drawn only for a positive sweep, so a zero rate shows the bare track.
            if (g.sweep > 0f) {
                // -90° starts at twelve o'clock and positive sweep runs clockwise; the bounding
                // box is inset half a stroke from the corner and is 2 × radius wide.
                drawArc(
                    color = colors.brand,
                    startAngle = -90f,
                    sweepAngle = g.sweep,
                    useCenter = false,
                    topLeft = Offset(g.stroke / 2f, g.stroke / 2f),
                    size = Size(g.radius * 2f, g.radius * 2f),
                    style = Stroke(g.stroke, cap = StrokeCap.Round),
                )
            }
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The text is centered over the ring by the Box's center alignment.
            Text(
                result.completionText(),
                color = colors.textPrimary,
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
            )
            Text("完成率", color = colors.textTertiary, fontSize = 11.sp)
        }
    }
}

@Composable
private fun NumberRow(value: String, label: String, color: Color) {
    val colors = OrdoTokens.colors
    Row(verticalAlignment = Alignment.Bottom) {
        // Bottom alignment plus 4dp bottom padding sets the small label near the baseline of the
        // large number.
        Text(value, color = color, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text(label, color = colors.textSecondary, fontSize = 12.sp,
            modifier = Modifier.padding(start = 6.dp, bottom = 4.dp))
    }
}

@Composable
private fun FocusCard(state: StatsUiState) {
    val colors = OrdoTokens.colors
    val f = state.focus
    StatCard(title = "专注时长") {
        // 两个大数：累计专注时长 + 会话数
        val minutes = state.result?.focusMinutes ?: 0
        Row(verticalAlignment = Alignment.Bottom) {
            Text(focusMinutesText(minutes), color = colors.textPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Text("${f?.sessions ?: 0} 次", color = colors.textTertiary, fontSize = 12.sp,
                modifier = Modifier.padding(start = 8.dp, bottom = 4.dp))
        }

        // 每天按档位 0–3 画一根色条
        val bars = f?.byDay.orEmpty()
        if (bars.isEmpty()) {
            Text("本期还没有专注记录", color = colors.textTertiary, fontSize = 12.sp)
        } else {
            Row(
                Modifier.fillMaxWidth().height(24.dp).padding(top = 6.dp),
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Each day gets an equal-width bar. The level is clamped before indexing the
                // heights, so level 5 uses 18dp and level -1 uses 3dp, while the color still uses
                // the raw level.
                bars.forEach { d ->
                    Box(
                        Modifier
                            .weight(1f)
                            .height(focusBarHeights[d.level.coerceIn(0, focusBarHeights.lastIndex)])
                            .clip(RoundedCornerShape(2.dp))
                            .background(focusBarColor(d)),
                    )
                }
            }
            Row(
                Modifier.fillMaxWidth().padding(top = 4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The peak label comes from the day minutes, and focusBlockLabel(3) names what a
                // full-height bar stands for.
                Text(
                    focusBarLabel(bars) + " · 满格 = " + focusBlockLabel(3),
                    color = colors.textTertiary,
                    fontSize = 10.sp,
                )
            }
        }
        Text(
            "${state.range.label}在「专注」页记下的时间；色条越长说明这天坐得住。",
            color = colors.textTertiary,
            fontSize = 11.sp,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}

@Composable
private fun focusBarColor(d: FocusDayStat): Color =
    when (d.level) {
        1 -> OrdoTokens.colors.brandLight
        2 -> OrdoTokens.colors.brand
        3 -> OrdoTokens.colors.brandDeep
        else -> OrdoTokens.colors.bgInput
    }

/**
 * Takes the largest minutes value across the days; for minutes [0, 45, 20] the peak is 45. An
 * empty list or a non-positive peak gives the no-focus text.
 */
private fun focusBarLabel(bars: List<FocusDayStat>): String {
    val peak = bars.maxOfOrNull { it.minutes } ?: 0
    return if (peak <= 0) "暂无专注" else "峰值 $peak 分钟"
}

// 各档色条高度；最高 18dp，正好占满 24dp 行高减去 6dp 顶部留白
private val focusBarHeights = listOf(3.dp, 7.dp, 12.dp, 18.dp)

@Composable
private fun QuadrantCard(result: StatsResult) {
    val colors = OrdoTokens.colors
    StatCard(title = "四象限分布（未完成）") {
        // Each bar becomes a row with a fixed 96dp title, a flexible track and a fixed 72dp count
        // column, so the tracks line up across rows.
        quadrantBars(result.quadrantCounts).forEach { bar ->
            Row(
                Modifier.fillMaxWidth().padding(top = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(bar.title, modifier = Modifier.width(96.dp),
                    color = colors.textSecondary, fontSize = 12.sp)
                Box(
                    Modifier
                        .weight(1f)
                        .height(8.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(colors.bgInput),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The fill covers bar.ratio of the track width, so 0.25 fills a quarter; a
                    // zero ratio leaves the empty track.
                    if (bar.ratio > 0f) {
                        Box(
                            Modifier.fillMaxWidth(bar.ratio).height(8.dp)
                                .clip(RoundedCornerShape(4.dp))
                                .background(quadColor(bar.quad)),
                        )
                    }
                }
                Text(
                    "${bar.count} 项 · ${bar.percent}%",
                    modifier = Modifier.padding(start = 8.dp).width(72.dp),
                    color = colors.textTertiary,
                    fontSize = 11.sp,
                )
            }
        }
        Text(
            "口径：重要 = 优先级 P0/P1；紧急 = 已逾期或 24 小时内到期（无日期不算紧急）。",
            color = colors.textTertiary,
            fontSize = 11.sp,
            modifier = Modifier.padding(top = Dimens.sm),
        )
    }
}

@Composable
private fun quadColor(quad: Int): Color = when (quad) {
    QUAD_Q1 -> OrdoTokens.colors.brand // I
    QUAD_Q2 -> OrdoTokens.colors.warning // II
    QUAD_Q3 -> OrdoTokens.colors.danger // III
    else -> OrdoTokens.colors.textTertiary // IV
}

@Composable
private fun TrendCard(result: StatsResult) {
    val colors = OrdoTokens.colors
    StatCard(title = "逾期趋势") {
        // 每点 = 当天该交还没交的任务数
        Canvas(Modifier.fillMaxWidth().height(96.dp)) {
            // trendPoints maps the daily overdue counts to pixel points from the canvas size and
            // 6f; each point carries x, y and its count.
            val pts = trendPoints(result.overdueTrend, size.width, size.height, 6f)
            // With no points nothing is drawn, not even the bottom axis.
            if (pts.isEmpty()) return@Canvas
            // 面积 + 折线
            val bottom = size.height
            val path = Path()
            val fill = Path()
            // The fill path starts on the bottom edge under the first point, follows the line and
            // drops back under the last point, so closing it encloses the area beneath the
            // polyline.
            fill.moveTo(pts[0].x, bottom)
            pts.forEach { p ->
                if (path.isEmpty) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
                fill.lineTo(p.x, p.y)
            }
            fill.lineTo(pts.last().x, bottom)
            fill.close()
            // The translucent fill is drawn before the stroke so the line stays on top; dots then
            // mark only days with a count above zero.
            drawPath(fill, color = colors.brandLight.copy(alpha = 0.35f))
            drawPath(
                path,
                color = colors.brand,
                style = Stroke(width = 2f, cap = StrokeCap.Round),
            )
            // 数量大于 0 的点画个小圆点
            pts.forEach { p ->
                if (p.count > 0) drawCircle(colors.brand, 2.5f, Offset(p.x, p.y))
            }
            // 底轴
            drawLine(colors.divider, Offset(0f, bottom), Offset(size.width, bottom), 1f)
        }
        // 只标峰值，避免每点塞标签挤
        Row(
            Modifier.fillMaxWidth().padding(top = 6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // trendPeak summarizes the whole series, so one label stands in for all the points.
            Text(
                "峰值 ${trendPeak(result.overdueTrend)} 条",
                color = colors.textTertiary,
                fontSize = 11.sp,
            )
        }
        Text(
            "每天一个点：当天该交还没交的任务数（当天完成的不算）。",
            color = colors.textTertiary,
            fontSize = 11.sp,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

@Composable
private fun StatCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    val colors = OrdoTokens.colors
    // Top padding comes before clip so the gap stays outside the card, and clip comes before
    // background so the fill takes the rounded corners; the last padding insets the content.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .clip(RoundedCornerShape(Dimens.radiusCard))
            .background(colors.bgCard)
            .padding(Dimens.md),
    ) {
        Text(title, color = colors.textTertiary, fontSize = 12.sp)
        Spacer(Modifier.height(Dimens.sm))
        content()
    }
}

/** 维度芯片，选中实心高亮。 */
@Composable
private fun RangeChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val colors = OrdoTokens.colors
    // The clickable Box enforces a minimum touch height larger than the pill, while clip and
    // background sit on the Text so only the pill is colored.
    Box(
        Modifier
            .heightIn(min = Dimens.touchRow)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            modifier = Modifier
                .clip(RoundedCornerShape(Dimens.radiusChip))
                .background(if (selected) colors.brand else colors.bgInput)
                .padding(horizontal = 16.dp, vertical = 6.dp),
            color = if (selected) Color.White else colors.textSecondary,
            fontSize = 13.sp,
        )
    }
}
