package com.bradelor.ordo.core

/**
 * A decoded template node (root or sub).
 */
data class TemplateNode(
    val title: String,
    val note: String,
    val priority: Int,
    val category: String,
    val remindMinutes: Int,
    val repeatRule: String,
    val isAllDay: Boolean,
    val dueOffsetDays: Int,
    val dueMinuteOfDay: Int,
    val tags: List<String> = emptyList(),
)
