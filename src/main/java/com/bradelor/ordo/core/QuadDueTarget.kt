package com.bradelor.ordo.core

/** 目标了结时间与全天标记。 */
data class QuadDueTarget(val dueAt: Long, val isAllDay: Boolean)
