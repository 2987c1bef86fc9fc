package com.bradelor.ordo.core

/** 判定频率：类型 kind + 适用的 weekdays。 */
data class HabitFreq(val kind: String, val weekdays: List<Int>)
