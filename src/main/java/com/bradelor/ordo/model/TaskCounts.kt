/*
 * Bundles five task tallies: total, done, overdue, due today and without a date.
 */
package com.bradelor.ordo.model

data class TaskCounts(
    val total: Long,
    val done: Long,
    val overdue: Long,
    val today: Long,
    val noDate: Long,
)
