package com.bradelor.ordo.core

/**
 * A countdown/anniversary item resolved to its next occurrence:
 *  - [daysLeft] — days from today to the occurrence
 *  - [occurrence] — epoch-ms of the occurrence
 *  - [dateText] / [remainText] / [yearText] — display texts for the list
 */
data class AnnivItem(
    val id: Long,
    val title: String,
    val daysLeft: Int,
    val occurrence: Long,
    val dateText: String,
    val remainText: String,
    val yearText: String,
    val yearly: Boolean,
    val remindDays: Int,
    val color: String,
    /** 0 = Gregorian (default), 1 = Lunar (农历). */
    val calendarType: Int = 0,
    /** Lunar date label when [calendarType] = 1, else "". */
    val lunarText: String = "",
)
