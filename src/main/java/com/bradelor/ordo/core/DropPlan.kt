/*
 * Holds whether a drop is valid, why, and its resulting due time, all-day flag and day index.
 */
package com.bradelor.ordo.core

data class DropPlan(
    val valid: Boolean,
    val reason: String,
    val dueAt: Long,
    val isAllDay: Boolean,
    val synthTime: Boolean,
    val dayIndex: Int,
)
