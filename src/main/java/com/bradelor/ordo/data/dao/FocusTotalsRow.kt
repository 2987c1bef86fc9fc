package com.bradelor.ordo.data.dao

/** 专注统计：正常完成次数与专注总分钟数 */
data class FocusTotalsRow(val sessions: Long, val minutes: Long)
