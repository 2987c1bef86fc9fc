package com.bradelor.ordo.core

/** 一次统计计算的全部结果。 */
data class StatsResult(
    val range: StatsRange,
    /** 本期窗口,前闭后开。 */
    val start: Long,
    val end: Long,
    /** 本期天数(== overdueTrend 点数)。 */
    val days: Int,
    /** 完成数 = 完成时刻 ∈ [start, end)。 */
    val done: Int,
    /** 到期 ∈ [start, end) 且未完成的任务数。 */
    val pendingOverdue: Int,
    /** done / (done + pendingOverdue);0/0 → null = 展示 "—"。 */
    val completionRate: Double?,
    /** 区间内专注会话的分钟数之和。 */
    val focusMinutes: Int,
    /** 当前四象限分布,不按区间筛。 */
    val quadrantCounts: QuadrantCounts,
    /** 逾期曲线,逐天定义见 [overdueTrendOf]。 */
    val overdueTrend: List<TrendPoint>,
) {
    /** 完成率展示文本。 */
    fun completionText(): String = formatCompletionRate(completionRate)
}
