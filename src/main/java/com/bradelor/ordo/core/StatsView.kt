/*
 * Pure helpers that turn statistics into values for drawing and display: ring percentage and
 * geometry, trend-line coordinates, quadrant bar shares, a date-range label and a duration label.
 * trendPoints calls trendPeak to get its vertical scale. Other functions stand alone. Null,
 * non-finite or non-positive inputs fall back to zero or fixed default sizes rather than failing.
 */
package com.bradelor.ordo.core

/** 环形占比百分比：rate 为 0..1；null/NaN/Inf -> 0；四舍五入并 clamp [0,100]。 */
fun ratePercent(rate: Double?): Int {
    if (rate == null || rate.isNaN() || rate.isInfinite()) return 0
    // Math.round on a Double returns a Long, hence toInt. For example, 0.126 becomes 12.6 and
    // rounds to 13, while 1.5 gives 150 and is clamped to 100.
    val raw = Math.round(rate * 100.0).toInt()
    return raw.coerceIn(0, 100)
}

/** 环形几何：给定占比 `rate`（0..1）/ `size` / `stroke`，返回绘制环形所需的 `RingGeometry`（含 null 安全回退）。 */
fun ringGeometry(rate: Double?, size: Float, stroke: Float): RingGeometry {
    val ringSize = if (size > 0f) size else 120f
    val strokeWidth = if (stroke > 0f) stroke else 10f
    val safeRate: Float = if (rate == null || rate.isNaN() || rate.isInfinite()) {
        0f
    } else {
        rate.coerceIn(0.0, 1.0).toFloat()
    }
    // The radius subtracts the stroke so the stroke stays inside size; size 120 and stroke 10 give
    // radius 55, and rate 0.25 gives a 90-degree sweep.
    return RingGeometry(
        size = ringSize,
        stroke = strokeWidth,
        radius = (ringSize - strokeWidth) / 2f,
        sweep = safeRate * 360f,
        ratio = safeRate,
    )
}

/** 折线点坐标：按顺序等距布点；`width/height` 为绘制区尺寸、`pad` 为内边距（含非法尺寸回退）。 */
fun trendPoints(points: List<TrendPoint>, width: Float, height: Float, pad: Float): List<TrendPointXY> {
    val drawWidth = if (width > 0f) width else 320f
    val drawHeight = if (height > 0f) height else 120f
    val padding = if (pad >= 0f) pad else 0f
    val innerWidth = (drawWidth - padding * 2f).coerceAtLeast(0f)
    val innerHeight = (drawHeight - padding * 2f).coerceAtLeast(0f)
    val peak = trendPeak(points)
    // With width 320, pad 10 and five points, the inner width is 300 and the step is 75. A single
    // point gets step 0 and is centred instead.
    val stepX = if (points.size > 1) innerWidth / (points.size - 1).toFloat() else 0f
    return points.mapIndexed { i, p ->
        val xOffset = if (points.size > 1) stepX * i.toFloat() else innerWidth / 2f
        val x = padding + xOffset
        // A peak of 0 (an empty list or all-zero counts) avoids dividing by zero and puts every
        // point on the bottom edge.
        val ratio = if (peak > 0) p.count.toFloat() / peak.toFloat() else 0f
        val scaled = ratio.coerceIn(0f, 1f)
        // Screen y grows downward, so a count equal to peak lands at the top padding and a zero
        // count lands at the bottom.
        val y = padding + innerHeight - scaled * innerHeight
        TrendPointXY(x = x, y = y, count = p.count, day = p.day)
    }
}

/** 折线峰值：全序列最大 count（空序列为 0）。 */
fun trendPeak(points: List<TrendPoint>): Int {
    var peak = 0
    // Starting at 0 means negative counts never become the peak.
    for (p in points) if (p.count > peak) peak = p.count
    return peak
}

/** 构建四象限细条映射：总量为 0 时占比全 0（百分比为 0）。 */
fun quadrantBars(counts: QuadrantCounts): List<QuadrantBar> {
    // Each percentage is rounded on its own, so counts 1, 1, 1, 0 give 33 each, a total of 99.
    val total = counts.total()
    return listOf(
        QuadrantBar(QUAD_Q1, quadrantTitle(QUAD_Q1), counts.q1, if (total > 0) counts.q1.toFloat() / total else 0f, if (total > 0) Math.round(100f * (counts.q1.toFloat() / total)) else 0),
        QuadrantBar(QUAD_Q2, quadrantTitle(QUAD_Q2), counts.q2, if (total > 0) counts.q2.toFloat() / total else 0f, if (total > 0) Math.round(100f * (counts.q2.toFloat() / total)) else 0),
        QuadrantBar(QUAD_Q3, quadrantTitle(QUAD_Q3), counts.q3, if (total > 0) counts.q3.toFloat() / total else 0f, if (total > 0) Math.round(100f * (counts.q3.toFloat() / total)) else 0),
        QuadrantBar(QUAD_Q4, quadrantTitle(QUAD_Q4), counts.q4, if (total > 0) counts.q4.toFloat() / total else 0f, if (total > 0) Math.round(100f * (counts.q4.toFloat() / total)) else 0),
    )
}

/** 区间文案："起始日 – 结束日"（end 为开区间，显示前一日）；start<=0 返回空串。 */
fun statsRangeText(start: Long, end: Long): String {
    if (start <= 0) return ""
    // end is exclusive, so the label shows the day before it. If end is not after start, start is
    // shown as both ends.
    val endDay = if (end > start) Dates.addDays(end, -1L) else start
    return "${Dates.formatMonthDay(start)} – ${Dates.formatMonthDay(endDay)}"
}

/** 将分钟数格式化为中文时长文案："X 小时 Y 分"、"X 小时"、"Y 分钟"、"0 分钟"。 */
fun focusMinutesText(minutes: Int): String {
    if (minutes <= 0) return "0 分钟"
    // 125 gives "2 小时 5 分", 120 gives "2 小时", and 45 falls to the minutes-only branch.
    val hours = minutes / 60
    val mins = minutes % 60
    return if (hours > 0) {
        if (mins > 0) "$hours 小时 $mins 分" else "$hours 小时"
    } else {
        "$minutes 分钟"
    }
}
