/*
 * Maps tasks onto a 960×640 logical canvas: a priority-versus-deadline scatter in the upper plot
 * rectangle and day-by-day load, burndown and completion series in a lower band. Tasks are turned
 * into normalized scores in 0..1 by urgencyScore and importanceScore, then placed on the canvas by
 * plotX/plotY or bandX/bandY. The series builders bucket tasks by day offset from the start of the
 * day containing now. curveMaxWeight gives the series a shared vertical scale, and smoothSegments
 * turns their canvas points into Bézier curves.
 */
package com.bradelor.ordo.core

import com.bradelor.ordo.model.Task

/** 画布逻辑尺寸，所有归一数据映射到这个逻辑区间。 */
const val CANVAS_W = 960f
const val CANVAS_H = 640f

/** 主图区（四象限面板）逻辑矩形。 */
const val PLOT_L = 44f
const val PLOT_T = 28f
const val PLOT_R = 936f
const val PLOT_B = 440f

const val URGENT_CUT = 0.85
const val IMPORTANT_CUT = 0.5

const val LOAD_DAYS = 7
const val DONE_DAYS = 7
const val BURNDOWN_DAYS = 14

/** 时间轴 x 锚点（天→归一）。 */
private val URGENCY_ANCHORS = listOf(
    0.0 to 0.90, 1.0 to 0.80, 3.0 to 0.65, 7.0 to 0.45, 14.0 to 0.30, 30.0 to 0.15,
)

/** x 轴刻度（紧急度）。 */
val AXIS_X_LABELS = listOf(
    AxisTick(0.020, "无日期"), AxisTick(0.15, "30 天"), AxisTick(0.30, "14 天"),
    AxisTick(0.45, "7 天"), AxisTick(0.65, "3 天"), AxisTick(0.80, "明天"),
    AxisTick(0.90, "今天"), AxisTick(1.00, "逾期"),
)

/** y 轴优先级带标签。 */
val AXIS_Y_BANDS = listOf(
    AxisTick(0.875, "P0"), AxisTick(0.625, "P1"), AxisTick(0.375, "P2"), AxisTick(0.125, "P3"),
)

/** 截止时间 → 紧急度：无日期 0.02，逾期 1.0，超过 30 天 0.06，其余在相邻锚点间线性插值。 */
fun urgencyScore(dueAt: Long, now: Long): Double {
    if (dueAt <= 0L) return 0.02
    // Fractional days until the deadline; a task due later today gives a small positive value,
    // which scores about 0.90.
    val days = (dueAt - now) / DAY_MS.toDouble()
    if (days < 0) return 1.0
    if (days > 30) return 0.06
    // The last anchor is at 30 days, so any days value in 0..30 returns inside this loop. For
    // example, 2 days lies between anchors 1→0.80 and 3→0.65, so t = 0.5 and the score is 0.725.
    for (i in 0 until URGENCY_ANCHORS.size - 1) {
        val (d0, v0) = URGENCY_ANCHORS[i]
        val (d1, v1) = URGENCY_ANCHORS[i + 1]
        if (days <= d1) {
            val t = if (d1 != d0) (days - d0) / (d1 - d0) else 0.0
            return v0 + (v1 - v0) * t
        }
    }
    return 0.06
}

/**
 * u = 0 maps to x 44 and u = 1 maps to x 936.
 */
fun plotX(u: Double) = u.toFloat() * (PLOT_R - PLOT_L) + PLOT_L
/**
 * Y is inverted so that v = 1 reaches the top edge at 28 and v = 0 sits at 440.
 */
fun plotY(v: Double) = PLOT_B - v.toFloat() * (PLOT_B - PLOT_T)

/** 优先级 → 重要度（带中心）；P0..P3 → 0.875/0.625/0.375/0.125。 */
fun importanceScore(priority: Int): Double = when {
    priority <= 0 -> 0.875
    priority == 1 -> 0.625
    priority == 2 -> 0.375
    else -> 0.125
}

/** 优先级 → 负载权重；P0..P3 → 4/3/2/1。 */
fun priorityWeight(priority: Int): Int = when {
    priority <= 0 -> 4
    priority == 1 -> 3
    priority == 2 -> 2
    else -> 1
}

// ── jitter：按 id 的确定性微抖，分离叠点 ──
private fun jitterYOf(id: Long): Double = ((id * 37L % 13L) - 6L) / 100.0
/**
 * For a non-negative id the result lies in -0.004..0.004. For id 1: 23 % 9 = 5, so the offset is
 * 0.001.
 */
private fun jitterXOf(id: Long): Double = ((id * 23L % 9L) - 4L) / 1000.0

/** 主图点：过滤已完成与子任务，算重要度/紧急度，加 jitter，clamp 到边界内。 */
fun buildPlot(tasks: List<Task>, now: Long): List<PlotPoint> =
    tasks.filter { !it.done && it.parentId <= 0 }.map { t ->
        val v = (importanceScore(t.priority) + jitterYOf(t.id)).let { if (it > 0.98) 0.98 else if (it < 0.02) 0.02 else it }
        // The clamps keep jittered points off the panel edges, even when an overdue score of 1.0
        // gets positive jitter.
        val u = (urgencyScore(t.dueAt, now) + jitterXOf(t.id)).let { if (it < 0.005) 0.005 else if (it > 0.995) 0.995 else it }
        PlotPoint(t.id, u, v, t.dueAt > 0 && t.dueAt < now, priorityWeight(t.priority), t.categoryId)
    }

private fun emptySeries(dayStart: Long, days: Int): MutableList<LoadPoint> =
    MutableList(days) { i -> LoadPoint(Dates.addDays(dayStart, i.toLong()), 0, 0) }

private fun dayIndex(ts: Long, day0: Long): Int {
    val d = Dates.startOfDay(ts)
    // Uses floorDiv so earlier days give negative indices; for example, yesterday is -1 and today
    // is 0.
    return Math.floorDiv(d - day0, DAY_MS).toInt()
}

/** 进入“计划荷载”曲线的任务：未完成、非子任务、有日期。 */
private fun countsInCurve(t: Task) = !t.done && t.parentId <= 0 && t.dueAt > 0

/** 未来 [days] 天待办负载（按截止日聚合）。 */
fun buildLoadSeries(tasks: List<Task>, now: Long, days: Int): List<LoadPoint> {
    val day0 = Dates.startOfDay(now)
    val series = emptySeries(day0, days)
    tasks.forEach { t ->
        if (!countsInCurve(t)) return@forEach
        val i = dayIndex(t.dueAt, day0)
        // Overdue tasks get a negative index and fall outside this range; overdueLoad reports them
        // separately.
        if (i in 0 until days) {
            val cur = series[i]
            series[i] = LoadPoint(cur.dayStart, cur.count + 1, cur.weight + priorityWeight(t.priority))
        }
    }
    return series
}

/** 逾期堆：所有已过截止但未完成的任务，汇成一根柱。 */
fun overdueLoad(tasks: List<Task>, now: Long): LoadPoint {
    var count = 0; var weight = 0
    tasks.forEach { t -> if (countsInCurve(t) && t.dueAt < now) { count++; weight += priorityWeight(t.priority) } }
    return LoadPoint(Dates.startOfDay(now), count, weight)
}

/** 剩余负载燃尽：从含逾期的总量起，每天减去当天到期。第 i 天 = 逾期 + i 天及以后才到截止的任务数/权重。 */
fun buildBurndown(tasks: List<Task>, now: Long, days: Int): List<LoadPoint> {
    val day0 = Dates.startOfDay(now)
    val remW = IntArray(days); val remC = IntArray(days)
    var totalW = 0; var totalC = 0
    tasks.forEach { t ->
        if (!countsInCurve(t)) return@forEach
        // The totals include overdue tasks and tasks due beyond the window, so the curve never
        // drops below those.
        totalW += priorityWeight(t.priority); totalC++
        val i = dayIndex(t.dueAt, day0)
        if (i in 0 until days) { remW[i] += priorityWeight(t.priority); remC[i]++ }
    }
    val out = ArrayList<LoadPoint>(days)
    var w = totalW; var c = totalC
    for (i in 0 until days) {
        out.add(LoadPoint(Dates.addDays(day0, i.toLong()), c, w))
        // Subtracting happens after recording, so a task still counts on its due day. For example,
        // 2 overdue P0 tasks plus 1 P3 task due on day 1 give weights 9, 9, 8.
        w -= remW[i]; c -= remC[i]
    }
    return out
}

/** 近 N 天完成，最右一格为今天。 */
fun buildDoneSeries(tasks: List<Task>, now: Long, days: Int): List<LoadPoint> {
    val day0 = Dates.startOfDay(now)
    val series = emptySeries(day0, days)
    tasks.forEach { t ->
        if (!t.done || t.doneAt <= 0) return@forEach
        // Shifts the index so today lands in slot days-1. With days = 7, a task done 2 days ago
        // lands in slot 4.
        val i = dayIndex(t.doneAt, day0) + days - 1
        if (i in 0 until days) {
            val cur = series[i]
            series[i] = LoadPoint(cur.dayStart, cur.count + 1, cur.weight + priorityWeight(t.priority))
        }
    }
    return series
}

/** 曲线共用纵轴上限：取全部曲线 + 逾期柱权重的最大值。 */
fun curveMaxWeight(series: List<LoadPoint>, overdue: LoadPoint): Int =
    series.fold(overdue.weight) { m, p -> if (p.weight > m) p.weight else m }

// ── 底区时间带映射 ──
const val BAND_T = 476f
const val BAND_B = 596f
const val STRIP_W = 20f
const val STRIP_L = 10f

/** 条图里第 i 天的中心 x（与 plotX 共用 PLOT_L/PLOT_R，跨图对齐）。 */
fun bandX(i: Int, count: Int): Float =
    if (count <= 1) PLOT_L else PLOT_L + i * (PLOT_R - PLOT_L) / (count - 1)

/** 值映射到底区带内（值越大越靠上）。 */
fun bandY(weight: Int, maxWeight: Int): Float =
    BAND_B - (if (maxWeight <= 0) 0f else weight.toFloat() / maxWeight) * (BAND_B - BAND_T)

/** 平滑曲线：n 点给出 n-1 段三次贝塞尔；端点夹紧重复，系数 1/6。每段终点 = points[i+1]。 */
fun smoothSegments(points: List<ChartPoint>): List<CubicSegment> {
    // Each segment starts at the previous end, so the caller must begin the path at points[0].
    if (points.size < 2) return emptyList()
    val tension = 6f
    val out = ArrayList<CubicSegment>(points.size - 1)
    for (i in 0 until points.size - 1) {
        val p0 = points[if (i == 0) 0 else i - 1]
        val p1 = points[i]
        val p2 = points[i + 1]
        // At either end the outer neighbour repeats an endpoint, which flattens the tangent there.
        val p3 = points[if (i + 2 < points.size) i + 2 else i + 1]
        out.add(CubicSegment(
            ChartPoint(p1.x + (p2.x - p0.x) / tension, p1.y + (p2.y - p0.y) / tension),
            ChartPoint(p2.x - (p3.x - p1.x) / tension, p2.y - (p3.y - p1.y) / tension),
            p2,
        ))
    }
    return out
}

/** 图上一点（画布坐标）。 */
data class ChartPoint(val x: Float, val y: Float)

/** 一段三次贝塞尔：两个控制点 [c1]、[c2] 与终点 [end]（起点是上一段的终点）。 */
data class CubicSegment(val c1: ChartPoint, val c2: ChartPoint, val end: ChartPoint)
