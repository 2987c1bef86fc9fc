package com.bradelor.ordo.core

/** 月历拖拽改日的规划结果。 */
data class MonthDropPlan(
    val valid: Boolean,
    val reason: String,
    /** 目标日期（valid=true 时有效）。 */
    val dueAt: Long,
    /** 是否整天事件。 */
    val isAllDay: Boolean,
)
