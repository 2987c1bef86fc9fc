package com.bradelor.ordo.core

/** 专注汇总：次数与分钟数。 */
data class FocusTotals(
    val sessions: Int = 0,
    val minutes: Int = 0,
)
