/*
 * Computes the quick-reschedule targets (today, tomorrow, next Monday) as local midnights using
 * Dates, and writes a chosen target into a task. RESCHEDULE_ORDER fixes the order in which the
 * kinds are offered, at maps a kind to its timestamp, apply stores it on a copy of the task, and
 * toastText builds the confirmation message from the kind's label.
 */
package com.bradelor.ordo.core

import com.bradelor.ordo.model.Task

val RESCHEDULE_ORDER = listOf(
    RescheduleKind.TODAY,
    RescheduleKind.TOMORROW,
    RescheduleKind.NEXT_MONDAY
)

const val CLEAR_DATE_TEXT = "已清除日期"
const val RESCHEDULE_FAILED_TEXT = "改期失败"

/**
 * 「今天 / 明天 / 下周」时刻算法（纯逻辑）。
 * 时刻以业务时区日界（[Dates]）的本地午夜为准。
 */
object Reschedule {
    /** 今天 00:00（业务时区）的毫秒。 */
    fun today(now: Long): Long = Dates.startOfDay(now)

    /** 明天 00:00（业务时区）的毫秒。 */
    fun tomorrow(now: Long): Long = Dates.startOfDay(Dates.addDays(Dates.startOfDay(now), 1))

    /**
     * 下周（下一个完整周的周一）00:00（业务时区，以 [Dates.startOfWeek] 锚定）。
     * 当 [now] 已在周一时推到「下周一」(+7 天)。
     */
    fun nextMonday(now: Long): Long {
        val todayStart = Dates.startOfDay(now)
        val thisMonday = Dates.startOfWeek(todayStart)
        // 已是周一 → 跳到下一个周一（今天算「本周」被跳过）
        val daysBetween = Dates.daysBetween(thisMonday, todayStart)
        // On a Wednesday, daysBetween is 2 and the result is 5 days later; on a Monday it is 0 and
        // the result is 7 days later.
        return if (daysBetween == 0) Dates.addDays(todayStart, 7) else Dates.addDays(todayStart, 7L - daysBetween)
    }

    fun at(kind: RescheduleKind, now: Long): Long = when (kind) {
        RescheduleKind.TODAY -> today(now)
        RescheduleKind.TOMORROW -> tomorrow(now)
        RescheduleKind.NEXT_MONDAY -> nextMonday(now)
    }

    fun toastText(kind: RescheduleKind): String = "已改到${kind.label}"

    /** 返回改期后的副本：[dueAt] <= 0 时清除日期，否则设为当天全天。 */
    fun apply(task: Task, dueAt: Long, now: Long): Task {
        val updated = task.copy()
        updated.updatedAt = now
        // A non-positive dueAt clears the due time, the start time and the all-day flag together.
        if (dueAt <= 0) {
            updated.dueAt = 0L
            updated.startAt = 0L
            updated.isAllDay = false
            return updated
        }
        // Any positive time is rounded down to its day's start and marked all-day, and any start
        // time is dropped.
        updated.dueAt = Dates.startOfDay(dueAt)
        updated.isAllDay = true
        updated.startAt = 0L
        return updated
    }
}
