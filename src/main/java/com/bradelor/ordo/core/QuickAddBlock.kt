/*
 * Carries a time span: start and due instants plus an all-day flag.
 */
package com.bradelor.ordo.core

data class QuickAddBlock(
    val startAt: Long,
    val dueAt: Long,
    val isAllDay: Boolean
)
