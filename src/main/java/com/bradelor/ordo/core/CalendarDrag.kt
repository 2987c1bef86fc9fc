/*
 * Supports drag-to-reschedule in a 6×7 month grid. hitMonthCell maps a pointer to a cell index,
 * and cellDay turns that index into a day from the caller's cell list. resolveMonthDrop then
 * decides the move and returns a MonthDropPlan. A reason string links the steps: the empty string
 * means allowed, and monthDropBlockedText turns any other reason into a message.
 */
package com.bradelor.ordo.core

import com.bradelor.ordo.model.Task
import kotlin.math.floor

/** 月视图拖动改期的结果原因；空串 = 允许。 */
const val MONTH_DROP_OK: String = ""
const val MONTH_DROP_DONE: String = "done"
const val MONTH_DROP_REPEAT: String = "repeat"
const val MONTH_DROP_CANCEL: String = "cancel"
const val MONTH_DROP_SAME: String = "same"

const val MONTH_COLS: Int = 7
const val MONTH_ROWS: Int = 6
const val MONTH_CELL_COUNT: Int = MONTH_COLS * MONTH_ROWS

/** 月视图格内最多显示的条目数。 */
const val MONTH_MAX_CHIPS: Int = 2

/** 已完成/重复任务：不可拖。 */
fun monthDragBlockReason(task: Task): String = when {
    // The done check comes first, so a finished repeating task reports done rather than repeat.
    task.done -> MONTH_DROP_DONE
    task.repeatRule.isNotEmpty() -> MONTH_DROP_REPEAT
    else -> MONTH_DROP_OK
}

fun canDragInMonth(task: Task): Boolean = monthDragBlockReason(task) == MONTH_DROP_OK

/**
 * 指针（本地坐标系内的 x,y）落在 6×7 网格哪一格，−1 = 不在网格内。
 */
fun hitMonthCell(
    fingerX: Double,
    fingerY: Double,
    gridLeft: Double,
    gridTop: Double,
    gridRight: Double,
    cellHeight: Double,
): Int {
    // A cell height that is not positive, or a grid with no width, would make the division
    // meaningless, so these cases return −1.
    if (cellHeight <= 0.0 || gridRight <= gridLeft) return -1
    // The right edge is exclusive. The bottom edge is enforced only by the row check below.
    if (fingerX < gridLeft || fingerX >= gridRight) return -1
    if (fingerY < gridTop) return -1
    val cellWidth = (gridRight - gridLeft) / MONTH_COLS
    val col = floor((fingerX - gridLeft) / cellWidth).toInt()
    val row = floor((fingerY - gridTop) / cellHeight).toInt()
    // A pointer below the sixth row gives a row of 6 or more and is rejected here.
    if (col !in 0 until MONTH_COLS || row !in 0 until MONTH_ROWS) return -1
    // For example, left 0, right 700, cellHeight 60, x 250 and y 130 give a cell width of 100,
    // column 2, row 2 and index 16.
    return row * MONTH_COLS + col
}

/** 点在格内纵向第几条（0 起）；超出条目范围返回 −1。 */
fun chipIndexOf(yInCell: Double, chipTop: Double, chipHeight: Double, chipCount: Int): Int {
    if (chipCount <= 0 || chipHeight <= 0.0) return -1
    val rel = yInCell - chipTop
    if (rel < 0.0) return -1
    // For example, chipTop 10, chipHeight 20 and y 45 give rel 35 and index 1, which is valid when
    // chipCount is 2.
    val idx = floor(rel / chipHeight).toInt()
    return if (idx in 0 until chipCount) idx else -1
}

/** 按格索引取日；无效格返回 0。 */
fun cellDay(cells: List<Long>, index: Int): Long =
    if (index in cells.indices) cells[index] else 0L

/** 拖放计划：被拦、取消或落在同一天时不改，否则改到目标日（全天）。 */
fun resolveMonthDrop(task: Task, fromDay: Long, toDay: Long): MonthDropPlan {
    val blocked = monthDragBlockReason(task)
    // A rejected plan carries the task's current dueAt and all-day flag, so applying it changes
    // nothing.
    if (blocked != MONTH_DROP_OK) return MonthDropPlan(false, blocked, task.dueAt, task.isAllDay)
    if (toDay <= 0L) return MonthDropPlan(false, MONTH_DROP_CANCEL, task.dueAt, task.isAllDay)
    // A fromDay of 0 means the start day is unknown, and the same-day check is skipped.
    if (fromDay > 0L && Dates.sameDay(fromDay, toDay)) return MonthDropPlan(false, MONTH_DROP_SAME, task.dueAt, task.isAllDay)
    // The target is the start of the drop day with all-day forced on, so any time of day is
    // dropped.
    return MonthDropPlan(true, MONTH_DROP_OK, Dates.startOfDay(toDay), true)
}

/** 成功提示文案——同年只显示月日，否则带年份。 */
fun monthDropText(toDay: Long, now: Long): String {
    if (toDay <= 0L) return "已取消移动"
    // The years are compared using the first four characters of formatDate.
    val toYear = Dates.formatDate(toDay).substring(0, 4)
    val nowYear = Dates.formatDate(now).substring(0, 4)
    return if (toYear == nowYear) "已改到 ${Dates.formatMonthDay(toDay)}" else "已改到 ${Dates.formatDate(toDay)}"
}

/** 拒绝拖放时的提示语。 */
fun monthDropBlockedText(reason: String): String = when (reason) {
    // Cancel and same come from resolveMonthDrop, not from monthDragBlockReason.
    MONTH_DROP_DONE -> "已完成的任务不能拖动改期"
    MONTH_DROP_REPEAT -> "重复任务请按系列修改"
    MONTH_DROP_CANCEL -> "已取消移动"
    MONTH_DROP_SAME -> "位置没有变化"
    else -> "这个任务暂时不能移动"
}
