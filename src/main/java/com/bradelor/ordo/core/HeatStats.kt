package com.bradelor.ordo.core

// 热力图统计
//   counts:    每天的计数
//   streak:    连续天数
//   weekDone:  本周的完成数
//   from:      counts[0] 对应那天的 dayStart(epoch ms)，counts[i] 对应 from 起第 i 天
data class HeatStats(val counts: List<Int>, val streak: Int, val weekDone: Int, val from: Long)
