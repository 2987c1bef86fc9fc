package com.bradelor.ordo.core

// 首页"倒数日"磁贴：daysLeft 为距纪念日的天数，remainText 为剩余时间的说明文字
data class HomeCountdownTile(val annivId: Long, val title: String, val daysLeft: Int, val remainText: String)
