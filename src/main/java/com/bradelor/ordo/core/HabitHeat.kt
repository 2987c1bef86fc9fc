package com.bradelor.ordo.core

/** 热力图数据：每日完成次数 + weekDone + 窗口起点。 */
data class HabitHeat(val counts: List<Int>, val weekDone: Int, val from: Long)
