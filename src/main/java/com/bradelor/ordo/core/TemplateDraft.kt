package com.bradelor.ordo.core

/**
 * Pure Kotlin representation of a task to be created.
 */
data class TemplateDraft(
    val title: String,
    val note: String,
    val priority: Int,
    val category: String,
    val remindMinutes: Int,
    val repeatRule: String,
    val isAllDay: Boolean,
    val dueAt: Long,
    val isSub: Boolean,
    val tags: List<String>
)
