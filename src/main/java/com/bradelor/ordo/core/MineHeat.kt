package com.bradelor.ordo.core

// 「完成度热力图」的纯核心：把提醒的完成时刻聚合为「截止本周末共 12 周、84 天、周一→周日」的格子序列（旧→新），并算当前连续天数与本周完成数。
// 窗口对齐到「自然周·周一」：起点 = 本周周一 − 77 天，即共 12 周（11 整周 + 本周）。

const val HEAT_DAYS = 84      // 12 周 × 7 天
const val HEAT_WEEKS = 12
const val HEAT_LIGHT_MAX = 2  // 1~2 条 → 浅色
const val HEAT_MID_MAX = 5    // 3~5 条 → 中色；≥6 → 深色

/** 热力图窗口起点（日级，周一）= 本周周一 − 77 天，使末周落本周（共 12 周）。 */
fun heatWindowStart(now: Long): Long = Dates.addDays(Dates.startOfWeek(now), -(HEAT_WEEKS - 1) * 7L)

/** 热力图窗口终点（不含，即末周之后的周一）。 */
fun heatWindowEnd(now: Long): Long = Dates.addDays(heatWindowStart(now), HEAT_DAYS.toLong())

/**
 * 把 [doneAtList] 落入 [HEAT_DAYS] 个日格并算连续度与本周完成数。
 * @param doneAtList 已完成提醒的完成时刻
 * @param now 今天（用来定窗位与定“今天在第几格”）
 */
fun heatStatsOf(doneAtList: List<Long>, now: Long): HeatStats {
    val start = heatWindowStart(now)
    val counts = IntArray(HEAT_DAYS)
    for (doneAt in doneAtList) {
        // Truncating to day start first makes any time of the same day hit one cell. Times before
        // the window or after its last Sunday fall outside 0..83 and are dropped.
        val d = Dates.daysBetween(start, Dates.startOfDay(doneAt))
        if (d in 0 until HEAT_DAYS) counts[d]++
    }
    // 本周（末 7 格）完成数。
    var weekTotal = 0
    // Cells 77..83 are this week's Monday to Sunday.
    for (k in (HEAT_WEEKS - 1) * 7 until HEAT_DAYS) weekTotal += counts[k]
    // 当前连：从「今天」往前数连续有完成的日子；今天尚未完成则从昨天起算（今天还没轮到断）。
    val todayIdx = Dates.daysBetween(start, Dates.startOfDay(now))
    var cur = 0
    var i = todayIdx
    // If today's index falls outside the window, neither step runs and the streak stays 0.
    if (i in 0 until HEAT_DAYS && counts[i] == 0) i--
    while (i in 0 until HEAT_DAYS && counts[i] > 0) { cur++; i-- }
    return HeatStats(
        counts = counts.toList(),
        streak = cur,
        weekDone = weekTotal,
        from = start,
    )
}

/** 把完成条数映射为强度档。 */
fun heatLevel(count: Int): Int = when {
    count <= 0 -> 0
    count <= HEAT_LIGHT_MAX -> 1
    count <= HEAT_MID_MAX -> 2
    else -> 3
}
