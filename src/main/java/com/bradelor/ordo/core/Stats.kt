/*
 * Computes week or month statistics from tasks and focus sessions. computeStats first gets a
 * half-open window from statsRangeSpan. Within it, it counts completions and still-open tasks due
 * in the window, derives the completion rate, sums focus minutes and builds the per-day overdue
 * trend. Quadrant counts ignore the window and use now.
 */
package com.bradelor.ordo.core

import com.bradelor.ordo.model.Task

/** wire 标识 → 区间;未命中 null。 */
fun statsRangeOf(raw: String?): StatsRange? =
    StatsRange.entries.find { it.wire == raw }

/**
 * 完成率:done / (逾期未完成 + 本期完成)。
 * null = 分母为 0,调用方展示 "—" 而非 0%。
 */
fun completionRateOf(done: Int, overdue: Int): Double? {
    val denom = done + overdue
    // A zero denominator gives null instead of dividing; done 3, overdue 1 gives 0.75.
    return if (denom <= 0) null else done.toDouble() / denom
}

/** 展示用四舍五入百分比;null → "—"(见 [completionRateOf])。 */
fun formatCompletionRate(rate: Double?): String =
    if (rate == null) "—" else "${Math.round(rate * 100)}%"

/**
 * [StatsRange] → 本期窗口,前闭后开。周从 [Dates.startOfWeek] 起算,月为整月;
 * days 由 [Dates.addDays] 逐天累计得出。
 */
fun statsRangeSpan(range: StatsRange, now: Long): StatsSpan {
    val start = when (range) {
        StatsRange.WEEK -> Dates.startOfWeek(now)
        StatsRange.MONTH -> Dates.startOfMonth(now)
    }
    val end = when (range) {
        StatsRange.WEEK -> Dates.addDays(start, 7)
        // The month end from Dates.endOfMonth is used as the exclusive end of the window.
        StatsRange.MONTH -> Dates.endOfMonth(now)
    }
    var days = 0
    var t = start
    // Days are counted by stepping one day at a time until end, so days equals the number of day
    // starts in the window; a week gives 7. overdueTrendOf draws one point per day.
    while (t < end) {
        days++
        t = Dates.addDays(t, 1)
    }
    return StatsSpan(range, start, end, days)
}

/**
 * 逐天的逾期数:截止早于当天末、且当天末仍未完成(未完成或完成于当天之后)的任务数。
 */
fun overdueTrendOf(tasks: List<Task>, span: StatsSpan): List<TrendPoint> {
    val points = ArrayList<TrendPoint>(span.days)
    for (i in 0 until span.days) {
        val dayStart = Dates.addDays(span.start, i.toLong())
        val dayEnd = Dates.addDays(dayStart, 1) - 1  // 当天最后一毫秒
        points += TrendPoint(dayStart, tasks.count {
            // A dueAt of 0 or less is never counted. A task due on day 2 and done on day 4 counts
            // on days 2 and 3 only.
            it.dueAt > 0 && it.dueAt < dayEnd && (!it.done || it.doneAt > dayEnd)
        })
    }
    return points
}

/** 区间专注分钟(startedAt 半开区间)。 */
fun focusMinutesIn(sessions: List<FocusSessionRow>, start: Long, end: Long): Int =
    sessions.sumOf { if (it.startedAt in start until end) it.minutes else 0 }

/**
 * 当前四象限分布:只数未完成的顶层任务,不按区间筛,按 [now] 判定象限。
 */
fun quadrantCountsOf(tasks: List<Task>, now: Long): QuadrantCounts {
    var q1 = 0; var q2 = 0; var q3 = 0; var q4 = 0
    for (t in tasks) {
        // Done tasks and subtasks, meaning any nonzero parentId, are skipped.
        if (t.done || t.parentId != 0L) continue
        when (quadrantOf(t, now)) {
            QUAD_Q1 -> q1++; QUAD_Q2 -> q2++; QUAD_Q3 -> q3++; QUAD_Q4 -> q4++
        }
    }
    return QuadrantCounts(q1, q2, q3, q4)
}

fun computeStats(
    tasks: List<Task>,
    sessions: List<FocusSessionRow>,
    range: StatsRange,
    now: Long,
): StatsResult {
    val span = statsRangeSpan(range, now)
    var done = 0
    var pendingOverdue = 0
    for (t in tasks) {
        if (t.done) {
            if (t.doneAt in span.start until span.end) done++
        } else if (t.dueAt > 0 && t.dueAt in span.start until span.end) {
            pendingOverdue++
        }
    }
    return StatsResult(
        range = range,
        start = span.start,
        end = span.end,
        days = span.days,
        done = done,
        pendingOverdue = pendingOverdue,
        completionRate = completionRateOf(done, pendingOverdue),
        focusMinutes = focusMinutesIn(sessions, span.start, span.end),
        quadrantCounts = quadrantCountsOf(tasks, now),
        overdueTrend = overdueTrendOf(tasks, span),
    )
}
