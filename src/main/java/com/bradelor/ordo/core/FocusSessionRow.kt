package com.bradelor.ordo.core

/** 精简会话（开始时间 + 分钟）。 */
data class FocusSessionRow(
    val startedAt: Long,
    val minutes: Int,
)
