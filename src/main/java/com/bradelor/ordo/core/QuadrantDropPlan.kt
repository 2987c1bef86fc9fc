/*
 * Describes a quadrant drop: validity and reason, the resulting priority and due fields, and flags
 * for what changed.
 */
package com.bradelor.ordo.core

data class QuadrantDropPlan(
    val valid: Boolean,
    val reason: String,
    val priority: Int,
    val dueAt: Long,
    val isAllDay: Boolean,
    val changedPriority: Boolean,
    val changedDue: Boolean,
    val targetQuad: Int,
)
