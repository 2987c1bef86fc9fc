/*
 * Picks the task to show as next and formats its time line. nextTaskOf scans the list once,
 * keeping a running earliest future task and earliest overdue task through earlier(), and returns
 * the future one when it exists. nextTaskTimeText builds its text from the Dates formatting
 * helpers.
 */
package com.bradelor.ordo.core

import com.bradelor.ordo.model.Task

/**
 * 「下一个任务」的选取与描述。
 *
 * 排除子任务与已完成，有日期的才入选。优先选尚未到期的（取最早那个）；
 * 若没有，再退到已过期的里最早那个，否则空。日期时间相同按 id 决，得数稳定。
 */
fun nextTaskOf(tasks: List<Task>, now: Long): Task? {
    var future: Task? = null
    var overdue: Task? = null
    for (t in tasks) {
        if (t.parentId != 0L || t.done || t.dueAt <= 0) continue
        // A task due exactly at now counts as overdue, matching the ≤ now test in
        // nextTaskTimeText.
        if (t.dueAt > now) {
            val cur = future
            if (cur == null || t.earlier(cur)) future = t
        } else {
            val cur = overdue
            if (cur == null || t.earlier(cur)) overdue = t
        }
    }
    return future ?: overdue
}

// 更早的那个：日期更早；同一时刻取 id 小者。
private fun Task.earlier(other: Task): Boolean =
    if (dueAt != other.dueAt) dueAt < other.dueAt else id < other.id

/** 下一个任务的时间描述：友好日期 + 时间（全天显示「全天」），已到期时加「逾期 · 」前缀。 */
fun nextTaskTimeText(task: Task, now: Long): String {
    val time = if (task.isAllDay) "全天" else Dates.formatTime(task.dueAt)
    val text = "${Dates.formatFriendly(task.dueAt, now)} $time"
    return if (task.dueAt <= now) "逾期 · $text" else text
}
