package com.bradelor.ordo.core

/** 统计 Tab 区间切换。 */
enum class StatsRange(val wire: String, val label: String) { WEEK("week", "本周"), MONTH("month", "本月") }
