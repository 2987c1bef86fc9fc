/*
 * Converts epoch-millisecond timestamps to calendar days in the shared, changeable zone, then
 * builds formatting and task scheduling helpers on top of that conversion. Day, week and month
 * boundaries, the month grid and every Chinese label all go through dateOf and zone, so changing
 * zone shifts every result. groupByDay buckets tasks by the local midnight of their due time. The
 * startAt helpers combine startOfDay, dayAt and addDays to keep a start strictly before its due
 * time, and return 0 when no such start exists.
 */
package com.bradelor.ordo.core

import com.bradelor.ordo.model.Task
import com.bradelor.ordo.model.sortTasks
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.math.abs
import kotlin.math.roundToLong

object Dates {
    const val DAY_MS: Long = 24 * 3600_000L
    const val HALF_DAY_MS: Long = 12 * 3600_000L

    /**
     * Volatile so that a zone set on one thread is visible to others; one call can read zone more
     * than once, so a concurrent change can mix the old and new zones within that call.
     */
    @Volatile
    var zone: ZoneId = ZoneId.systemDefault()

    private fun dateOf(ts: Long): LocalDate = Instant.ofEpochMilli(ts).atZone(zone).toLocalDate()

    fun startOfDay(ts: Long): Long =
        dateOf(ts).atStartOfDay(zone).toInstant().toEpochMilli()

    /**
     * This adds a fixed 24 hours, so on a day with a DST change the result is not the next local
     * midnight.
     */
    fun endOfDay(ts: Long): Long = startOfDay(ts) + DAY_MS

    fun dayAt(ts: Long, hour: Int, minute: Int, second: Int = 0): Long =
        LocalDateTime.of(dateOf(ts), LocalTime.of(hour, minute, second))
            .atZone(zone).toInstant().toEpochMilli()

    /**
     * Moves the calendar date but keeps the local wall-clock time, so across a DST change the
     * elapsed span differs from n * DAY_MS.
     */
    fun addDays(ts: Long, n: Long): Long {
        val zdt = Instant.ofEpochMilli(ts).atZone(zone)
        return zdt.toLocalDate().plusDays(n).atTime(zdt.toLocalTime())
            .atZone(zone).toInstant().toEpochMilli()
    }

    fun sameDay(a: Long, b: Long): Boolean = startOfDay(a) == startOfDay(b)

    /**
     * Rounds rather than truncates because a local day can last 23 or 25 hours; for example, 23h /
     * 24h = 0.958, which rounds to 1.
     */
    fun daysBetween(a: Long, b: Long): Int =
        ((startOfDay(b) - startOfDay(a)).toDouble() / DAY_MS).roundToLong().toInt()

    fun isToday(ts: Long, now: Long): Boolean = sameDay(ts, now)

    /**
     * ISO day numbers start with Monday = 1, so a Wednesday steps back 2 days to Monday's
     * midnight.
     */
    fun startOfWeek(ts: Long): Long {
        val d = dateOf(ts)
        return d.minusDays((d.dayOfWeek.value - 1).toLong())
            .atStartOfDay(zone).toInstant().toEpochMilli()
    }

    fun startOfMonth(ts: Long): Long =
        dateOf(ts).withDayOfMonth(1).atStartOfDay(zone).toInstant().toEpochMilli()

    /**
     * The end is exclusive: midnight of the 1st of the following month.
     */
    fun endOfMonth(ts: Long): Long =
        dateOf(ts).withDayOfMonth(1).plusMonths(1).atStartOfDay(zone)
            .toInstant().toEpochMilli()

    /**
     * The grid starts on the Monday on or before the 1st; a month that begins on a Wednesday gets
     * offset 2, so its first two cells fall in the previous month.
     */
    fun monthMatrix(monthAnchor: Long): List<Long> {
        val first = startOfMonth(monthAnchor)
        val offset = (dateOf(first).dayOfWeek.value - 1).toLong()
        val gridStart = addDays(first, -offset)
        return (0 until MONTH_CELL_COUNT).map { addDays(gridStart, it.toLong()) }
    }

    fun nextDays(now: Long, count: Int): List<Long> {
        val start = startOfDay(now)
        return (0 until count).map { addDays(start, it.toLong()) }
    }

    // ---- 格式化 ----

    fun formatDate(ts: Long): String {
        val d = Instant.ofEpochMilli(ts).atZone(zone)
        return "${d.year}-${pad2(d.monthValue)}-${pad2(d.dayOfMonth)}"
    }

    fun formatTime(ts: Long): String {
        val d = Instant.ofEpochMilli(ts).atZone(zone)
        return "${pad2(d.hour)}:${pad2(d.minute)}"
    }

    fun formatMonthDay(ts: Long): String {
        val d = dateOf(ts)
        return "${d.monthValue}月${d.dayOfMonth}日"
    }

    fun formatMonth(ts: Long): String {
        val d = dateOf(ts)
        return "${d.year}年${d.monthValue}月"
    }

    val WEEK_DAYS = listOf("一", "二", "三", "四", "五", "六", "日")

    /**
     * Monday maps to index 0 and Sunday to index 6.
     */
    fun weekdayShort(ts: Long): String = WEEK_DAYS[dateOf(ts).dayOfWeek.value - 1]

    fun weekdayCn(ts: Long): String = "周${weekdayShort(ts)}"

    private fun pad2(n: Int): String = if (n < 10) "0$n" else "$n"

    fun minuteOfDay(ts: Long): Int {
        val z = Instant.ofEpochMilli(ts).atZone(zone)
        return z.hour * 60 + z.minute
    }

    /**
     * Non-positive timestamps mean the task has no date. Any difference of one day or less gets a
     * relative word, and the year is shown only when it differs from now's year.
     */
    fun formatFriendly(ts: Long, now: Long): String {
        if (ts <= 0) return "无日期"
        val diff = daysBetween(now, ts)
        return when {
            diff == 0 -> "今天"
            diff == 1 -> "明天"
            diff == -1 -> "昨天"
            dateOf(ts).year != dateOf(now).year ->
                "${dateOf(ts).year}年${dateOf(ts).monthValue}月${dateOf(ts).dayOfMonth}日"
            else -> formatMonthDay(ts)
        }
    }

    // 可显示日期上界：9999-12-31 23:59:59.999 UTC，超出则显示为“日期无效”
    private const val MAX_DISPLAY_MS: Long = 253_402_300_799_999L

    fun formatTaskTime(task: Task, now: Long): String {
        if (task.dueAt <= 0) return "无日期"
        if (task.dueAt > MAX_DISPLAY_MS) return "日期无效"
        if (task.isAllDay) return "全天"
        // The start is shown only if it is positive and earlier than due. On the same day only the
        // two times appear; otherwise each side also carries its month and day.
        if (task.startAt > 0 && task.startAt < task.dueAt) {
            return if (sameDay(task.startAt, task.dueAt)) {
                "${formatTime(task.startAt)}–${formatTime(task.dueAt)}"
            } else {
                "${formatMonthDay(task.startAt)} ${formatTime(task.startAt)} – ${formatMonthDay(task.dueAt)} ${formatTime(task.dueAt)}"
            }
        }
        return if (sameDay(task.dueAt, now)) formatTime(task.dueAt)
        else "${formatMonthDay(task.dueAt)} ${formatTime(task.dueAt)}"
    }

    /**
     * The sign is dropped, so past and future spans read the same. For example, 90,061,000 ms is
     * 1501 minutes: 1 day and 1 hour gives "1天1小时", and minutes are omitted whenever days are
     * present.
     */
    fun durationText(ms: Long): String {
        val total = abs(ms) / 60_000L
        if (total < 1) return "不到1分钟"
        val days = total / (24 * 60)
        val hours = (total % (24 * 60)) / 60
        val minutes = total % 60
        return when {
            days > 0 -> "${days}天" + if (hours > 0) "${hours}小时" else ""
            hours > 0 -> "${hours}小时" + if (minutes > 0) "${minutes}分" else ""
            else -> "${minutes}分钟"
        }
    }

    fun remainText(dueAt: Long, now: Long): String {
        if (dueAt <= 0) return ""
        val diff = dueAt - now
        // Any gap under one minute, in either direction, counts as reaching the due time.
        if (abs(diff) < 60_000L) return if (diff >= 0) "已到点" else "刚超时"
        return if (diff > 0) "剩 ${durationText(diff)}" else "超时 ${durationText(diff)}"
    }

    /** 从 fromDay 起的 dayCount 天内，按截止日分组（无截止日的任务忽略，空天跳过） */
    fun groupByDay(tasks: List<Task>, fromDay: Long, dayCount: Int): List<DayGroup> {
        // Keys are local midnights, the same values that addDays(start, i) produces below, so
        // lookups match.
        val byDay = HashMap<Long, MutableList<Task>>()
        for (task in tasks) {
            if (task.dueAt <= 0) continue
            byDay.getOrPut(startOfDay(task.dueAt)) { ArrayList() }.add(task)
        }
        val result = ArrayList<DayGroup>()
        val start = startOfDay(fromDay)
        for (i in 0 until dayCount) {
            val day = addDays(start, i.toLong())
            val list = byDay[day]
            if (!list.isNullOrEmpty()) result.add(DayGroup(day, sortTasks(list)))
        }
        return result
    }

    // ---- 业务语义 ----

    /** 在开始日（无跨天开始时为截止日）上套用选定时分得到 startAt；不早于截止时前移一天。dueAt ≤ 0 返回 0。 */
    fun startAtForPickedTime(startAt: Long, dueAt: Long, hour: Int, minute: Int): Long {
        if (dueAt <= 0) return 0L
        // The start's own day is used only when the start lies on an earlier calendar day than
        // due.
        val day = if (startAt > 0 && startAt < dueAt && startOfDay(startAt) < startOfDay(dueAt)) startOfDay(startAt)
                  else startOfDay(dueAt)
        val candidate = dayAt(day, hour, minute)
        // 冲突：选的时间不早于 due，提前一天
        return if (candidate < dueAt) candidate else addDays(candidate, -1)
    }

    /** 换截止时间时，保持原时长平移 startAt */
    fun shiftStartWithDue(startAt: Long, oldDueAt: Long, newDueAt: Long): Long {
        if (newDueAt <= 0 || startAt <= 0) return 0L
        if (startAt < newDueAt) return startAt // 原本就在 due 前，沿用
        // For example, start 08:00, old due 10:00, new due 07:00: the 2-hour range gives a
        // candidate of 05:00.
        val range = oldDueAt - startAt
        val candidate = newDueAt - range
        if (candidate <= 0 || candidate >= newDueAt) {
            // 平移后冲突，按原时分重新取窗口起点
            val mod = minuteOfDay(startAt)
            return startAtForPickedTime(0L, newDueAt, mod / 60, mod % 60)
        }
        return candidate
    }

    /**
     * 在选定的日期上沿用原开始时分（startAt 无效时用 due 的时分）拼出新 startAt；
     * 结果不早于 due 时按 [startAtForPickedTime] 处理。
     */
    fun startAtForPickedDay(startAt: Long, dueAt: Long, pickedDay: Long): Long {
        if (dueAt <= 0 || pickedDay <= 0) return 0L
        // The start counts as a reference only when it is positive and before due; otherwise due's
        // time of day is reused.
        val ref = if (startAt > 0 && startAt < dueAt) startAt else dueAt
        val mod = minuteOfDay(ref)
        val h = mod / 60
        val m = mod % 60
        val candidate = dayAt(startOfDay(pickedDay), h, m)
        return if (candidate >= dueAt) startAtForPickedTime(0L, dueAt, h, m) else candidate
    }

    fun windowStartFor(dueAt: Long, hour: Int, minute: Int): Long = startAtForPickedTime(0L, dueAt, hour, minute)

    /**
     * 非全天任务：沿用早于 due 的 startAt；没有 startAt 时取 due 前 minutes 分钟（≤ 0 时为 60），
     * 且不早于当天零点。其余情况返回 0。
     */
    fun startAtForDueOnly(startAt: Long, dueAt: Long, isAllDay: Boolean, minutes: Int): Long {
        if (dueAt <= 0 || isAllDay) return 0L
        // An explicit start is kept only when it precedes due; it is never clamped.
        if (startAt > 0) return if (startAt >= dueAt) 0L else startAt
        val span = if (minutes > 0) minutes.toLong() else 60L
        // Clamped to due's midnight. With due at 00:30 and 60 minutes, the result is 00:00; with
        // due at exactly midnight, the candidate equals due, so 0 is returned.
        val candidate = maxOf(startOfDay(dueAt), dueAt - span * 60_000L)
        return if (candidate < dueAt) candidate else 0L
    }
}
