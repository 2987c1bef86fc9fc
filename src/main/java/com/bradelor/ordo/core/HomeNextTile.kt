package com.bradelor.ordo.core

// 首页"下一项"磁贴；overdue = 已逾期
data class HomeNextTile(val taskId: Long, val title: String, val timeText: String, val overdue: Boolean)
