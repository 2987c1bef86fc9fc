/*
 * Draws a four-quadrant chart in a fixed scene coordinate space and fits that scene into whatever
 * box it is given. The composable works out a scale and an offset (dx, dy) from the box
 * constraints, plus a compensation factor comp. It then draws the scene under a translate and
 * scale transform. drawScene paints layers in a fixed order: fills, priority strip, axes, dots,
 * the bottom curve band, and finally the axis labels. comp feeds the text styles and stroke widths
 * so that text and lines stay readable as the scene shrinks. hitTest applies the same scale, dx
 * and dy to map dots to screen pixels, so taps land on the dots as drawn.
 */
package com.bradelor.ordo.ui.quad

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bradelor.ordo.core.AXIS_X_LABELS
import com.bradelor.ordo.core.AXIS_Y_BANDS
import com.bradelor.ordo.core.BAND_B
import com.bradelor.ordo.core.CANVAS_H
import com.bradelor.ordo.core.ChartPoint
import com.bradelor.ordo.core.IMPORTANT_CUT
import com.bradelor.ordo.core.LoadPoint
import com.bradelor.ordo.core.PLOT_B
import com.bradelor.ordo.core.PLOT_L
import com.bradelor.ordo.core.PLOT_R
import com.bradelor.ordo.core.PLOT_T
import com.bradelor.ordo.core.PlotPoint
import com.bradelor.ordo.core.STRIP_L
import com.bradelor.ordo.core.STRIP_W
import com.bradelor.ordo.core.URGENT_CUT
import com.bradelor.ordo.core.bandX
import com.bradelor.ordo.core.bandY
import com.bradelor.ordo.core.curveMaxWeight
import com.bradelor.ordo.core.plotX
import com.bradelor.ordo.core.plotY
import com.bradelor.ordo.core.smoothSegments
import com.bradelor.ordo.ui.theme.Dimens
import com.bradelor.ordo.ui.theme.OrdoColors
import com.bradelor.ordo.ui.theme.OrdoTokens
import com.bradelor.ordo.ui.theme.priorityColor

import kotlin.math.hypot
import kotlin.math.min

private const val DONE_LABEL_COUNT = 7

/**
 * Scene width in scene units; the box width divided by this gives the width-fit scale.
 */
private const val SCENE_W = 1000f

/**
 * Left gutter in scene units, added to dx after centering. For example, at scale 0.5 it shifts the
 * scene right by 20 px.
 */
private const val GUTTER_L = 40f
/**
 * Tap tolerance is given in dp and converted to screen pixels, so it does not shrink or grow with
 * the chart scale.
 */
private val TOUCH_RADIUS = 22.dp

// 逾期态语义色
internal val OVERDUE_RED = Color(4290787627L)

/** 点点无分类色时的兜底色 */
val CHART_DOT_FALLBACK = Color(4285429361L)

// 固定色，不随主题变化
private val Seal = Color(4289280815L)

/**
 * Translucent overlays for the plot area; Q1 is painted top-right and Q3 bottom-right by
 * drawQuadrantFills.
 */
private val Q1Fill = Seal.copy(alpha = 0.10f)
private val Q2Fill = Color(4289755966L).copy(alpha = 0.10f)
private val Q3Fill = Color(4282671226L).copy(alpha = 0.09f)
private val Q4Fill = Color(4286086776L).copy(alpha = 0.05f)

/** 四象限标题——按 comp 在四角定位 */
private fun quadrantTitles(comp: Float) = listOf(
    QuadrantTitle(PLOT_L + 12f * comp, PLOT_T + 20f * comp, "重要 · 不紧急", "排期做", LabelAnchor.START),
    QuadrantTitle(PLOT_R - 12f * comp, PLOT_T + 20f * comp, "重要 · 紧急", "马上做", LabelAnchor.END),
    QuadrantTitle(PLOT_L + 12f * comp, PLOT_B - 26f * comp, "不重要 · 不紧急", "有空再做", LabelAnchor.START),
    QuadrantTitle(PLOT_R - 12f * comp, PLOT_B - 26f * comp, "不重要 · 紧急", "快处理", LabelAnchor.END),
)

/** 四象限重心图。[onOpen] 点中点点时回调其 id。 */
@Composable
fun QuadrantChartCanvas(
    points: List<PlotPoint>,
    categoryColors: Map<Long, Color>,
    /** 底边面积曲线的日序列 */
    series: List<LoadPoint>,
    /** 曲线模式（负荷/节奏/燃尽） */
    mode: CurveMode,
    /** 逾期徽章元素（count+weight） */
    overdue: LoadPoint,
    onOpen: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = OrdoTokens.colors
    // drawStrip reads pri[i] for each AXIS_Y_BANDS entry, so there must be no more than four
    // bands.
    val pri = listOf(priorityColor(0), priorityColor(1), priorityColor(2), priorityColor(3))
    // The argument is the layout cache size, so repeated labels reuse earlier measurements across
    // frames.
    val measurer = rememberTextMeasurer(128)
    val touchRadiusPx = with(LocalDensity.current) { TOUCH_RADIUS.toPx() }

    BoxWithConstraints(
        modifier = modifier
            .clip(RoundedCornerShape(Dimens.radiusCard))
            .background(c.bgCard),
    ) {
        val widthPx = constraints.maxWidth.toFloat()
        val heightPx = constraints.maxHeight.toFloat()
        // Under unbounded height, for example inside a vertical scroll, maxHeight is infinite, so
        // only width is used for scaling and dy stays 0.
        val finiteHeight = constraints.hasBoundedHeight && heightPx.isFinite() && !heightPx.isNaN() && heightPx > 0f
        // 按宽度适配，高度有限时再按场景高 640 收缩
        val fitWidth = widthPx / SCENE_W
        // Taking the smaller of the two fits keeps the whole scene inside the box. A short, wide
        // box is limited by height, and a narrow box by width.
        val scale = if (finiteHeight) minOf(fitWidth, heightPx / CANVAS_H) else fitWidth
        // comp = 1/scale 抵消缩放，使文字与线宽不随图缩小；限制在 1..2.8
        val comp = if (scale > 0f) (1f / scale).coerceIn(1f, 2.8f) else 1f
        // The styles are rebuilt only when the theme colors or comp change.
        val styles = remember(c, comp) { ChartTextStyles(c, comp) }

        if (scale > 0f) {
            // Centers the scaled scene horizontally, then adds the scaled gutter.
            val dx = (widthPx - SCENE_W * scale) / 2f + GUTTER_L * scale
            val dy = if (finiteHeight) (heightPx - CANVAS_H * scale) / 2f else 0f

            // 命中检测：场景坐标 → 屏幕坐标，取半径内最近点；空白返 0
            var tapModifier = Modifier.fillMaxSize()
                .pointerInput(points, scale, dx, dy) {
                    // The detector restarts whenever points or the geometry keys change, so hit
                    // testing always uses the current mapping.
                    detectTapGestures { tap ->
                        val id = hitTest(points, tap.x, tap.y, scale, dx, dy, touchRadiusPx)
                        // 0 is the no-hit sentinel. Ids of 0 or below are therefore never opened.
                        if (id > 0) onOpen(id)
                    }
                }
            Canvas(modifier = tapModifier) {
                // 等比缩放+居中
                withTransform({
                    // With translate first and scaling about the origin, a scene point (x, y)
                    // lands at (x·scale+dx, y·scale+dy), the same formula hitTest uses.
                    translate(dx, dy)
                    scale(scale, scale, pivot = Offset.Zero)
                }) {
                    drawScene(points, categoryColors, series, mode, overdue, measurer, styles, c, pri)
                }
            }
        }
        // scale <= 0（如宽度为 0）时跳过绘制
    }
}

/** 半径内最近点的 id；无命中返 0 */
internal fun hitTest(
    points: List<PlotPoint>,
    screenX: Float, screenY: Float, scale: Float, dx: Float, dy: Float, touchRadius: Float,
): Long {
    // Starting bestDist at the radius means only points within touchRadius can win.
    var bestId = 0L
    var bestDist = touchRadius
    for (p in points) {
        val dist = hypot(plotX(p.x) * scale + dx - screenX, plotY(p.y) * scale + dy - screenY)
        // Using <= lets a later point win a tie, matching the later, upper dot in draw order.
        if (dist <= bestDist) { bestDist = dist; bestId = p.id }
    }
    return bestId
}

private fun DrawScope.drawScene(
    points: List<PlotPoint>,
    categoryColors: Map<Long, Color>,
    series: List<LoadPoint>,
    mode: CurveMode,
    overdue: LoadPoint,
    measurer: TextMeasurer,
    styles: ChartTextStyles,
    c: OrdoColors,
    pri: List<Color>,
) {
    // The quadrant boundaries in scene units, shared by the fills and the axes so the two always
    // line up.
    val midX = plotX(URGENT_CUT)
    val midY = plotY(IMPORTANT_CUT)

    // 1. 四象限分区底色（44..936）
    drawQuadrantFills(midX, midY)
    // 2. 左侧优先级色带 P0–P3
    drawStrip(measurer, styles, pri)
    // 3. 坐标轴（横轴线 + 虚线紧急分界 + 分界提示 + 四角标题）
    drawAxes(midX, midY, measurer, styles, c)
    // 4. 点点（圆点 + 逾期红环）
    drawDots(points, categoryColors, styles.comp)
    // 5. 底边负荷带（分隔线 + 曲线 + 日标 + 逾期徽章）
    drawCurveBand(series, mode, overdue, measurer, styles, c)
    // 6. 坐标刻度（最后画——压在所有元素之上）
    drawAxisLabels(measurer, styles)
}

/**
 * The four rectangles tile the plot area exactly, split at midX and midY.
 */
private fun DrawScope.drawQuadrantFills(midX: Float, midY: Float) {
    // Q2 重要·不紧急（左上）
    drawRect(Q2Fill, Offset(PLOT_L, PLOT_T), Size(midX - PLOT_L, midY - PLOT_T))
    drawRect(Q1Fill, Offset(midX, PLOT_T), Size(PLOT_R - midX, midY - PLOT_T))
    // Q4 不重要·不紧急（左下）
    drawRect(Q4Fill, Offset(PLOT_L, midY), Size(midX - PLOT_L, PLOT_B - midY))
    drawRect(Q3Fill, Offset(midX, midY), Size(PLOT_R - midX, PLOT_B - midY))
}

private fun DrawScope.drawStrip(measurer: TextMeasurer, styles: ChartTextStyles, pri: List<Color>) {
    for (i in 0 until AXIS_Y_BANDS.size) {
        val band = AXIS_Y_BANDS[i]
        // Each band covers band.x ± 0.125 on the vertical value scale, centered on the band's
        // value.
        val y0 = plotY(band.x + 0.125)
        val y1 = plotY(band.x - 0.125)
        drawRect(
            color = pri[i].copy(alpha = 0.34f),
            topLeft = Offset(STRIP_L, y0),
            size = Size(STRIP_W, y1 - y0),
        )
        // The label is right-aligned at scene x 8, left of the strip; its baseline sits at the
        // band's middle plus a comp-scaled nudge.
        drawChartText(measurer, band.label, 8f, y0 + (y1 - y0) / 2f + 4f * styles.comp, styles.strip, LabelAnchor.END)
    }
}

private fun DrawScope.drawAxes(
    midX: Float, midY: Float,
    measurer: TextMeasurer, styles: ChartTextStyles, c: OrdoColors,
) {
    // Line width follows comp but is capped at 2, so lines on a small chart do not turn heavy.
    val lineWidth = min(styles.comp, 2f)
    // 两轴分隔线
    drawLine(c.divider, Offset(PLOT_L, midY), Offset(PLOT_R, midY), strokeWidth = lineWidth)
    // The dash and gap lengths scale with the line width, keeping the dash pattern proportional.
    drawLine(
        c.divider, Offset(midX, PLOT_T), Offset(midX, PLOT_B),
        strokeWidth = lineWidth,
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f * lineWidth, 4f * lineWidth)),
    )
    drawChartText(measurer, "紧急分界（24h）", PLOT_R, midY - 6f * styles.comp, styles.axisHint, LabelAnchor.END)
    // 四角文字
    for (q in quadrantTitles(styles.comp)) {
        drawChartText(measurer, q.title, q.x, q.y, styles.title, q.anchor)
        drawChartText(measurer, q.hint, q.x, q.y + 22f * styles.comp, styles.hint, q.anchor)
    }
}

private fun DrawScope.drawDots(points: List<PlotPoint>, categoryColors: Map<Long, Color>, comp: Float) {
    // Dots grow with comp only up to 1.8×, unlike text. Example: weight 4 gives a radius of (3.4 +
    // 2.2) × dotScale, that is 5.6 scene units at dotScale 1.
    val dotScale = min(comp, 1.8f)
    for (p in points) {
        val r = (3.4f + p.weight * 0.55f) * dotScale
        val center = Offset(plotX(p.x), plotY(p.y))
        drawCircle(color = categoryColors[p.categoryId] ?: CHART_DOT_FALLBACK, radius = r, center = center)
        // The ring uses the same radius as the fill, so the stroke straddles the dot's edge.
        if (p.overdue) drawCircle(
            color = OVERDUE_RED, radius = r, center = center,
            style = Stroke(width = 1.6f * dotScale),
        )
    }
}

/** 底边曲线区——面积曲线 + 逾期徽章 + 日标 + 标题 */
private fun DrawScope.drawCurveBand(
    series: List<LoadPoint>,
    mode: CurveMode,
    overdue: LoadPoint,
    measurer: TextMeasurer,
    styles: ChartTextStyles,
    c: OrdoColors,
) {
    drawLine(c.divider, Offset(PLOT_L, BAND_B), Offset(PLOT_R, BAND_B), strokeWidth = min(styles.comp, 2f))
    // 逾期徽章：独立于 series，仅在逾期权重 > 0 时画
    val peak = curveMaxWeight(series, overdue)
    val hasCurve = peak > 0
    // The badge depends only on overdue.weight, so it appears even when series is empty.
    if (overdue.weight > 0) {
        val oy = bandY(overdue.weight, peak)
        // Fixed scene x range 22–42, to the left of the plot area.
        drawLine(OVERDUE_RED, Offset(22f, oy), Offset(42f, oy), strokeWidth = 2.4f, cap = StrokeCap.Round)
        drawChartText(measurer, "逾期 ${overdue.count}", 22f, oy - 6f * styles.comp, styles.overdue, LabelAnchor.START)
    }
    // 面积曲线：按日序列生成场景坐标点
    val pts = series.indices.map { i -> ChartPoint(bandX(i, series.size), bandY(series[i].weight, peak)) }
    // At least two points are needed for a path; a single-day series draws no curve but still gets
    // its day label.
    if (hasCurve && pts.size > 1) {
        val curve = Path().apply {
            moveTo(pts[0].x, pts[0].y)
            smoothSegments(pts).forEach { s -> cubicTo(s.c1.x, s.c1.y, s.c2.x, s.c2.y, s.end.x, s.end.y) }
        }
        val area = Path().apply {
            addPath(curve)
            val last = pts.last()
            // The area runs down to scene y 598 under the last point and back under the first,
            // closing the fill beneath the curve.
            lineTo(last.x, 598f)
            lineTo(pts[0].x, 598f)
            close()
        }
        // The fill goes first so the stroked curve sits on top of it.
        drawPath(area, Seal.copy(alpha = 0.22f))
        drawPath(
            curve, Seal,
            style = Stroke(width = 2.6f * min(styles.comp, 1.5f), cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
    }
    // 空态：无曲线数据时提示
    if (!hasCurve) {
        drawChartText(measurer, "这条曲线还没有数据", 490f, 536f + 4f * styles.comp, styles.emptyTip, LabelAnchor.MIDDLE)
    }

    // 燃尽只标每两天，其余每天
    val step = if (mode == CurveMode.BURNDOWN) 2 else 1
    for (i in series.indices) {
        if (i % step != 0) continue
        // Day labels are drawn for the series indices even when no curve was drawn.
        drawChartText(measurer, dayLabel(mode, i), bandX(i, series.size), BAND_B + 20f * styles.comp, styles.axisLabel, LabelAnchor.MIDDLE)
    }
    // 曲线含义说明
    drawChartText(measurer, bandTitle(mode), PLOT_R, BAND_B + 46f * styles.comp, styles.axisLabel, LabelAnchor.END)
}

/** 底边日标签——负荷/燃尽为 +N，节奏为 -N 天 */
private fun dayLabel(mode: CurveMode, idx: Int): String = when (mode) {
    // Index 0 is today; later indices count days forward.
    CurveMode.LOAD, CurveMode.BURNDOWN -> if (idx == 0) "今天" else "+$idx"
    // Index 6 is treated as today, so index 0 reads "-6 天". This assumes a seven-entry series
    // ending today.
    CurveMode.DONE -> (idx - 6).let { if (it == 0) "今天" else "$it 天" }
}

/** 底边标题——说清每个模式的曲线含义 */
private fun bandTitle(mode: CurveMode): String = when (mode) {
    CurveMode.LOAD -> "未来 7 天工作量 · P0×4 / P1×3 / P2×2 / P3×1"
    CurveMode.BURNDOWN -> "燃尽 · 未来 14 天剩余工作量"
    CurveMode.DONE -> "节奏 · 过去 7 天完成量"
}

/** 坐标刻度——最后画，压在所有填充/点点/曲线之上 */
private fun DrawScope.drawAxisLabels(measurer: TextMeasurer, styles: ChartTextStyles) {
    // Drawn last so the ticks stay visible over the fills, dots and curve.
    for (a in AXIS_X_LABELS) {
        drawChartText(measurer, a.label, plotX(a.x), PLOT_B + 20f * styles.comp, styles.axisLabel, LabelAnchor.MIDDLE)
    }
}

/**
 * Draws text whose baseline, not top, sits at baselineY, aligned horizontally at x by the given
 * anchor.
 */
private fun DrawScope.drawChartText(
    measurer: TextMeasurer, text: String, x: Float, baselineY: Float,
    style: TextStyle, anchor: LabelAnchor = LabelAnchor.START,
) {
    if (text.isEmpty()) return // 不触发测量+分配无谓的 TextLayoutResult
    val result = measurer.measure(text, style)
    val w = result.size.width.toFloat()
    // The measured width shifts the left edge: half for MIDDLE, all of it for END.
    val left = when (anchor) {
        LabelAnchor.MIDDLE -> x - w / 2f
        LabelAnchor.END -> x - w
        LabelAnchor.START -> x
    }
    // Subtracting firstBaseline turns the requested baseline into the top-left corner that
    // drawText expects.
    drawText(result, topLeft = Offset(left, baselineY - result.firstBaseline))
}

/** 图内文字样式；字号乘 [comp] 抵消场景缩放，文字在屏上保持原大小。 */
private class ChartTextStyles(c: OrdoColors, val comp: Float) {
    /**
     * Text is measured in pixels, then scaled by the scene transform. So a font of 13·comp sp
     * shows at about 13 sp while comp equals 1/scale, and drifts once the clamp applies.
     */
    val title = TextStyle(color = c.textPrimary, fontSize = (13f * comp).sp, fontWeight = FontWeight.Bold)
    val hint = TextStyle(color = c.textTertiary, fontSize = (11f * comp).sp)
    val strip = TextStyle(color = c.textSecondary, fontSize = (10f * comp).sp)
    val axisHint = TextStyle(color = c.textTertiary, fontSize = (10f * comp).sp)
    val axisLabel = TextStyle(color = c.textTertiary, fontSize = (10f * comp).sp)
    val overdue = TextStyle(color = OVERDUE_RED, fontSize = (10f * comp).sp, fontWeight = FontWeight.Medium)
    val emptyTip = TextStyle(color = c.textTertiary, fontSize = (12f * comp).sp)
}
