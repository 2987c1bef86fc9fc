@file:JvmName("DatesKt")

package com.bradelor.ordo.core

import com.bradelor.ordo.model.Task

/** 每日毫秒数（Dates.DAY_MS 的顶层别名，便于日期算术）。 */
const val DAY_MS: Long = Dates.DAY_MS

/** 半日毫秒数（Dates.HALF_DAY_MS 的顶层别名）。 */
const val HALF_DAY_MS: Long = Dates.HALF_DAY_MS

/** 中文星期缩写（一..日）。 */
val WEEK_DAYS: List<String> = Dates.WEEK_DAYS

// ===== 日期工具顶层函数：一律委托 Dates =====

/** 当天 00:00 本地毫秒。 */
fun startOfDay(ts: Long): Long = Dates.startOfDay(ts)

/** 次日 00:00 本地毫秒（= startOfDay + DAY_MS）。 */
fun endOfDay(ts: Long): Long = Dates.endOfDay(ts)

/** 将 [ts] 所在日的时间改为 [hour]:[minute]:[second]。 */
fun dayAt(ts: Long, hour: Int, minute: Int, second: Int = 0): Long =
    Dates.dayAt(ts, hour, minute, second)

/** 在日序数上前后偏移 [n] 天（保留时刻）。 */
fun addDays(ts: Long, n: Long): Long = Dates.addDays(ts, n)

/** 是否同一天。 */
fun sameDay(a: Long, b: Long): Boolean = Dates.sameDay(a, b)

/** 从 [a] 所在日到 [b] 所在日相差的自然天数。 */
fun daysBetween(a: Long, b: Long): Int = Dates.daysBetween(a, b)

/** 是否与传入的 [now] 同一天。 */
fun isToday(ts: Long, now: Long): Boolean = Dates.isToday(ts, now)

/** 该周周一的本地起始毫秒（周一起始）。 */
fun startOfWeek(ts: Long): Long = Dates.startOfWeek(ts)

/** 该月 1 日的本地起始毫秒。 */
fun startOfMonth(ts: Long): Long = Dates.startOfMonth(ts)

/** 下月 1 日的本地起始毫秒。 */
fun endOfMonth(ts: Long): Long = Dates.endOfMonth(ts)

/** 月视图 6 行 x 7 列的日历网格（周一开头），返回 42 个日起始毫秒。 */
fun monthMatrix(monthAnchor: Long): List<Long> = Dates.monthMatrix(monthAnchor)

/** 以 [now] 当天为 0 起始的连续 [count] 天起始毫秒。 */
fun nextDays(now: Long, count: Int): List<Long> = Dates.nextDays(now, count)

/** 格式化为 yyyy-MM-dd。 */
fun formatDate(ts: Long): String = Dates.formatDate(ts)

/** 格式化为 HH:mm。 */
fun formatTime(ts: Long): String = Dates.formatTime(ts)

/** 格式化为 M月d日。 */
fun formatMonthDay(ts: Long): String = Dates.formatMonthDay(ts)

/** 格式化为 yyyy年M月。 */
fun formatMonth(ts: Long): String = Dates.formatMonth(ts)

/** 周内短名（一..日）。 */
fun weekdayShort(ts: Long): String = Dates.weekdayShort(ts)

/** 周内长名（周一..周日）。 */
fun weekdayCn(ts: Long): String = Dates.weekdayCn(ts)

/** 今日内分钟（0..1439），按日历"时:分"取（真实时差请用时间戳相减）。 */
fun minuteOfDay(ts: Long): Int = Dates.minuteOfDay(ts)

/** 友好日期文案：今天 / 明天 / 昨天 / 2月9日（跨年带年份）。 */
fun formatFriendly(ts: Long, now: Long): String = Dates.formatFriendly(ts, now)

/** 卡片统一时间文案（单点 / 同日窗 / 跨日窗）。 */
fun formatTaskTime(task: Task, now: Long): String = Dates.formatTaskTime(task, now)

/** 毫秒差 → `2天3小时` / `5小时20分` / `15分钟`（≥1天显示到小时，sub-hour 显示分钟）。 */
fun durationText(ms: Long): String = Dates.durationText(ms)

/** 剩余/超时文案：`剩 2天3小时` / `超时 5小时20分` / `已到点`、`刚超时`（<1分钟窗口）。 */
fun remainText(dueAt: Long, now: Long): String = Dates.remainText(dueAt, now)

/** 把起始设为 [hour]:[minute]，保证早于截止。→ startAt（无截止为 0）。 */
fun startAtForPickedTime(startAt: Long, dueAt: Long, hour: Int, minute: Int): Long =
    Dates.startAtForPickedTime(startAt, dueAt, hour, minute)

/** 截止改变时的起始调整（尽量保持原起始或原时长）。→ 新 startAt（0=无）。 */
fun shiftStartWithDue(startAt: Long, oldDueAt: Long, newDueAt: Long): Long =
    Dates.shiftStartWithDue(startAt, oldDueAt, newDueAt)

/** 把起始挪到 [pickedDay]（沿用原时分，保证早于截止）。→ startAt。 */
fun startAtForPickedDay(startAt: Long, dueAt: Long, pickedDay: Long): Long =
    Dates.startAtForPickedDay(startAt, dueAt, pickedDay)

/**
 * 只有截止（非全天）时给出起始：已有起始且早于截止则沿用，
 * 否则取截止前 [minutes] 分钟（≤0 时按 60 分钟），不早于截止当日零点。
 */
fun startAtForDueOnly(startAt: Long, dueAt: Long, isAllDay: Boolean, minutes: Int): Long =
    Dates.startAtForDueOnly(startAt, dueAt, isAllDay, minutes)

/**
 * 截止前最近一次 [hour]:[minute] 作为起始。→ startAt。
 */
fun windowStartFor(dueAt: Long, hour: Int, minute: Int): Long =
    Dates.windowStartFor(dueAt, hour, minute)

/**
 * 把 tasks 按"截止日"分组，覆盖从 [fromDay] 起的 [dayCount] 天，
 * 无日期与区间外的任务被丢弃（见 Dates.groupByDay）。
 */
fun groupByDay(tasks: List<Task>, fromDay: Long, dayCount: Int): List<DayGroup> =
    Dates.groupByDay(tasks, fromDay, dayCount)
