/*
 * Holds one day's slot in focus statistics: the day start, the session count, the minutes and the
 * block level.
 */
package com.bradelor.ordo.core

data class FocusDayStat(
    val day: Long,
    val sessions: Int,
    val minutes: Int,
    val level: Int,
)
