/*
 * Bundles a title with a due time, all-day flag, match flag and hint text.
 */
package com.bradelor.ordo.core

data class QuickAddResult(
    val title: String,
    val dueAt: Long,
    val isAllDay: Boolean,
    val matched: Boolean,
    val hint: String
)
