package com.bradelor.ordo.core

/** 专注统计汇总（range = 统计区间,start/end = 区间起止 ms,days = 天数,sessions/minutes = 区间聚合,byDay = 逐日统计）。 */
data class FocusStats(
    val range: StatsRange,
    val start: Long,
    val end: Long,
    val days: Int,
    val sessions: Int,
    val minutes: Int,
    val byDay: List<FocusDayStat>,
)
