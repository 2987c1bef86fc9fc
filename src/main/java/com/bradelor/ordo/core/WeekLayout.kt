package com.bradelor.ordo.core

/**
 * Result of layoutWeek().
 *
 *  - grid: timed chips placed in the grid zone
 *  - folded: grid-zone slots with tasks beyond maxStack
 *  - alldayIds: all-day tasks
 *  - unschedIds: tasks without a due time, or due before the grid start hour
 *  - perDayCount: timed task count per day of the week
 */
data class WeekLayout(
    val grid: List<PlacedChip>,
    val folded: List<FoldedSlot>,
    val alldayIds: List<Long>,
    val unschedIds: List<Long>,
    val perDayCount: List<Int>
)
