package com.bradelor.ordo.core

/** [statsRangeSpan] 产物:本期窗口 + 天数。 */
data class StatsSpan(val range: StatsRange, val start: Long, val end: Long, val days: Int)
