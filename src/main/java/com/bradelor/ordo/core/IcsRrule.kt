package com.bradelor.ordo.core

// 解析后的 RRULE：频率、间隔、次数（0 为不限）、截止时间（ms，0 为不限）与 BYDAY 星期列表。
internal data class IcsRrule(val freq: String, val interval: Int, val count: Int, val untilMs: Long, val byDays: List<Int>)
