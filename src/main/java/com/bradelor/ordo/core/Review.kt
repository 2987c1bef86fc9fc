/*
 * Sorts one day's tasks into completed, due-today and overdue groups for the daily review, and
 * turns the review's choices into patch lists. Picking "tomorrow's three" is capped at
 * REVIEW_MAX_NEXT by reviewNextSelection and again by tomorrowThreePatches. applyReviewPatches
 * targets either the next day or the weekEndOf day. Both patch builders process each id once.
 * Every day boundary goes through Dates.startOfDay, so any timestamp inside a day gives the same
 * result.
 */
package com.bradelor.ordo.core

import com.bradelor.ordo.model.Task

// 每日复盘: 入口 18 点起显示, 明天三件事最多 3 条.
const val REVIEW_HOUR = 18
const val REVIEW_MAX_NEXT = 3

const val REVIEW_ACTION_TOMORROW = "tomorrow"
const val REVIEW_ACTION_WEEK = "week"

const val REVIEW_TITLE = "每日复盘"
const val REVIEW_SECTION_DONE = "今天完成了什么"
const val REVIEW_SECTION_UNDONE = "没做完的"
const val REVIEW_SECTION_NEXT = "明天三件事"
const val REVIEW_SECTION_NEXT_HINT = "最多 3 条 · 落到明天 0 点"
const val REVIEW_DONE_EMPTY = "今天还没有勾掉的任务"
const val REVIEW_UNDONE_EMPTY = "今天该做的都做完了"
const val REVIEW_LABEL_TOMORROW = "明天"
const val REVIEW_LABEL_WEEK = "本周"
const val REVIEW_SUBMIT_TEXT = "完成复盘"
const val REVIEW_SAVED_TEXT = "今日已复盘"
const val REVIEW_FAILED_TEXT = "复盘保存失败，请重试"
const val REVIEW_ENTRY_TEXT = "今日复盘"
const val REVIEW_ENTRY_DONE_TEXT = "今日已复盘 · 查看"

const val REVIEW_WEEK_END_HOUR = 0
const val REVIEW_WEEK_END_MINUTE = 0
const val REVIEW_WEEK_END_SECOND = 0

/** 在「明天三件事」里切换某任务的选中状态; 已满 REVIEW_MAX_NEXT 条时不再加入. */
fun reviewNextSelection(selected: Set<Long>, taskId: Long): Set<Long> {
    // Ids of zero or less leave the set unchanged.
    if (taskId <= 0) return selected
    // Removal is checked before the size cap, so a full set can still drop an entry.
    if (taskId in selected) return selected - taskId
    // Example: with {4, 7, 9} chosen, toggling 12 returns the same three ids.
    if (selected.size >= REVIEW_MAX_NEXT) return selected
    return selected + taskId
}

/** 把某天的任务归分到今日完成/今日到期未完/逾期未完. */
fun buildReview(tasks: List<Task>, day: Long): ReviewBuckets {
    val s = Dates.startOfDay(day)
    // The window [s, e) is half-open, so a timestamp exactly at the next midnight belongs to the
    // next day.
    val e = Dates.addDays(s, 1)
    val done = mutableListOf<Task>()
    val pending = mutableListOf<Task>()
    val overdue = mutableListOf<Task>()
    tasks.forEach { t ->
        when {
            // Completed tasks are matched first, so they never reach pending or overdue. Tasks
            // completed on another day are dropped.
            t.done -> if (t.doneAt in s until e) done += t
            // A dueAt of zero or less fails both due checks, so such tasks are left out of the
            // review.
            t.dueAt > 0 && t.dueAt in s until e -> pending += t
            // Overdue means due before the start of this day.
            t.dueAt > 0 && t.dueAt < s -> overdue += t
            // 未来/无到期: 不进复盘(等到日来自然入列)
        }
    }
    return ReviewBuckets(done, pending, overdue)
}

/** day 所在周的起始日加 6 天(当天 0 点). */
fun weekEndOf(day: Long): Long {
    val weekStart = Dates.startOfWeek(Dates.startOfDay(day))
    // The week start comes from Dates.startOfWeek. The result is that day plus 6, at midnight.
    return Dates.addDays(weekStart, 6)
}

/** 把选中的任务(按 id 去重, 最多 REVIEW_MAX_NEXT 条)落到明天 0 点. */
fun tomorrowThreePatches(selected: List<Task>, day: Long): List<TaskPatch> {
    val out = ArrayList<TaskPatch>(REVIEW_MAX_NEXT)
    val nextDay = Dates.addDays(Dates.startOfDay(day), 1)
    val seen = HashSet<Long>()
    for (task in selected) {
        // Duplicates are skipped after the cap check and are not counted. Example: [A, A, B, C, D]
        // yields A, B, C.
        if (out.size >= REVIEW_MAX_NEXT) break
        if (!seen.add(task.id)) continue
        out += TaskPatch(task.id, nextDay, true)
    }
    return out
}

fun reviewActionLabel(action: String): String = when (action) {
    REVIEW_ACTION_TOMORROW -> REVIEW_LABEL_TOMORROW
    REVIEW_ACTION_WEEK -> REVIEW_LABEL_WEEK
    else -> ""
}

/** 复盘里勾选或撤销勾选某任务时的完成 patch. */
fun applyReviewDonePatch(task: Task, undo: Boolean, now: Long): DonePatch {
    // Undo clears the completion time to 0. Both branches pass now as the last argument.
    return if (undo) DonePatch(task.id, false, 0, now) else DonePatch(task.id, true, now, now)
}

/**
 * 把选中的任务按 action 延到明天或本周末.
 * day ≤ 0 时以各任务自己的到期日为基准; 无法确定基准的任务跳过.
 */
fun applyReviewPatches(selected: List<Task>, action: String, day: Long = 0): List<TaskPatch> {
    val patches = ArrayList<TaskPatch>(selected.size)
    // An unknown action yields an empty list.
    if (action != REVIEW_ACTION_TOMORROW && action != REVIEW_ACTION_WEEK) return patches
    // A zero todayDay means "use each task's own due date".
    val todayDay = if (day > 0) Dates.startOfDay(day) else 0
    val seen = HashSet<Long>()
    for (task in selected) {
        if (!seen.add(task.id)) continue  // 同一 id 只处理一次
        val target = when (action) {
            REVIEW_ACTION_TOMORROW -> {
                if (todayDay > 0) Dates.addDays(todayDay, 1)
                else if (task.dueAt > 0) Dates.addDays(Dates.startOfDay(task.dueAt), 1) else continue
            }
            else -> {
                val base = if (todayDay > 0) todayDay else Dates.startOfDay(task.dueAt)
                // A base of zero or less skips the task.
                if (base <= 0) continue
                weekEndOf(base)
            }
        }
        patches += TaskPatch(task.id, target, true, 0)
    }
    return patches
}

fun emptyReviewBuckets(): ReviewBuckets = ReviewBuckets(mutableListOf(), mutableListOf(), mutableListOf())

fun reviewEntryVisible(now: Long, reviewedToday: Boolean): Boolean {
    if (reviewedToday) return true
    // The threshold is 18 × 60 = 1080 minutes: at 17:59 the entry is hidden, at 18:00 it is shown.
    return Dates.minuteOfDay(now) >= REVIEW_HOUR * 60
}

fun reviewEntryText(reviewedToday: Boolean): String =
    if (reviewedToday) REVIEW_ENTRY_DONE_TEXT else REVIEW_ENTRY_TEXT
