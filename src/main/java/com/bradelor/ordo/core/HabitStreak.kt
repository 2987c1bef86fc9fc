/*
 * Pure functions over a habit's frequency string and its check-in day starts. parseHabitFreq is
 * the single decoder of the string. isHabitScheduled, prevHabitDay and nextHabitDay build on it,
 * and computeHabitStreak steps backwards through scheduled days with prevHabitDay. buildHabitHeat
 * places logs into an 84-cell grid counted from a window start. Nothing keeps state, and day
 * values are compared as day-start epoch millis.
 */
package com.bradelor.ordo.core

import java.time.Instant
import com.bradelor.ordo.model.HabitLog

/** 习惯打卡日期工具。 */
object HabitStreak {

    /** ISO dayOfWeek: 周一(1)..周日(7)。 */
    fun weekdayMon1(ts: Long): Int = Instant.ofEpochMilli(ts).atZone(Dates.zone).dayOfWeek.value
}

// 习惯打卡统计纯函数：提醒、热力图、连续天数共用，无状态
//
// frequency 字符串编码：
//   "d"        = 每天
//   "w:1,3,5"  = 每周X(1=周一..7=周日)

const val HABIT_KIND_DAY = "d"
const val HABIT_KIND_WEEK = "w"

// 习惯可选颜色
val HABIT_COLORS = listOf("brand", "success", "warning", "danger", "study", "health")

// 热力图固定 12 列 x 7 行，窗口起点 = 本周起点往前 11 周
const val HABIT_HEAT_CELLS = 12 * 7      // 84 格
/**
 * With this offset, from plus 84 days ends at the close of the current week, so cells 77 to 83 are
 * this week.
 */
const val HABIT_HEAT_FROM_OFFSET = 77L   // 11 * 7 天

// 一天内的分钟数上限(23:59)
const val HABIT_MINUTES_MAX = 1439

// 星期值域(1=周一..7=周日)
const val HABIT_WEEKDAY_MIN = 1  // 周一
const val HABIT_WEEKDAY_MAX = 7  // 周日

// 连续天数回溯次数上限，防止异常输入导致过长回溯(约 10 年)
const val HABIT_STREAK_GUARD = 3660

// 仿 JS parseInt：跳过前导空白，可带正负号，只取前导数字；没有数字或超出 Int 范围时返回 null
private fun jsParseInt(raw: String): Int? {
    var i = 0
    while (i < raw.length && raw[i].isWhitespace()) i++
    var negative = false
    if (i < raw.length && (raw[i] == '+' || raw[i] == '-')) {
        negative = raw[i] == '-'
        i++
    }
    var value = 0L
    var digits = 0
    // Text after the leading digits is ignored, so " 3x" yields 3.
    while (i < raw.length && raw[i] in '0'..'9') {
        value = value * 10L + (raw[i] - '0')
        // The check runs after each digit, so the Long never overflows. "-2147483648" returns null
        // because its magnitude exceeds Int.MAX_VALUE.
        if (value > Int.MAX_VALUE) return null
        digits++
        i++
    }
    if (digits == 0) return null
    val n = value.toInt()
    return if (negative) -n else n
}

// doneDays = 该习惯已打卡日的 dayStart(自然日起点 epoch 毫秒)；todayStart = 当天的 dayStart；返回连续打卡次数
// 从最近一个生效日起按生效日向前回溯：已打卡 → 计数；未打卡 → 停
//   todayStart 当天未打卡时视为还没记(不断开连续)，从前一个生效日起算
fun computeHabitStreak(freq: String, doneDays: List<Long>, todayStart: Long): Int {
    // Zero, negative and future days are dropped. The hash set keeps each membership test in the
    // walk constant-time.
    val done = doneDays.filter { it > 0 && it <= todayStart }.toHashSet()
    var startDay = if (isHabitScheduled(freq, todayStart)) todayStart else prevHabitDay(freq, todayStart)
    // Take a daily habit done yesterday but not yet today: the walk starts at yesterday, so the
    // streak still counts instead of reading 0.
    if (startDay == todayStart && startDay !in done) startDay = prevHabitDay(freq, startDay)
    var count = 0
    var day = startDay
    var guard = 0
    // day > 0 ends the walk if stepping back ever reaches or passes the epoch.
    while (day > 0 && guard < HABIT_STREAK_GUARD && day in done) {
        count++
        day = prevHabitDay(freq, day)
        guard++
    }
    return count
}

// 12 列 x 7 行热力图：最右一列 = 本周
// logs = 该习惯的打卡日志
fun buildHabitHeat(logs: List<HabitLog>, now: Long): HabitHeat {
    val counts = IntArray(HABIT_HEAT_CELLS)
    val from = Dates.addDays(Dates.startOfWeek(now), -HABIT_HEAT_FROM_OFFSET)
    for (l in logs) {
        if (l.dayStart <= 0L) continue
        // Each log's day is normalized before counting. A log on this week's Monday gives idx 77,
        // and days outside the 84-cell window are skipped.
        val idx = Dates.daysBetween(from, Dates.startOfDay(l.dayStart))
        if (idx in 0 until HABIT_HEAT_CELLS) counts[idx]++
    }
    val thisWeekFrom = HABIT_HEAT_CELLS - 7
    var weekDone = 0
    for (i in thisWeekFrom until HABIT_HEAT_CELLS) weekDone += counts[i]
    return HabitHeat(counts.toList(), weekDone, from)
}

// 非法 freq(既不是 "d" 也不以 "w:" 开头)返回 null，由调用方按每天处理；
// 星期子串全部无效时兜底为每天
fun parseHabitFreq(freq: String): HabitFreq? {
    if (freq == HABIT_KIND_DAY) return HabitFreq(HABIT_KIND_DAY, emptyList())
    if (!freq.startsWith("w:")) return null
    // "w:5,1,x,9,1" yields [1, 5]: "x" fails to parse, 9 is out of range, and the duplicate 1 is
    // removed.
    val weekdays = freq.substring(2).split(",")
        .mapNotNull { jsParseInt(it) }
        .filter { it in HABIT_WEEKDAY_MIN..HABIT_WEEKDAY_MAX }
        .distinct().sorted()
    return if (weekdays.isEmpty()) HabitFreq(HABIT_KIND_DAY, emptyList())
    else HabitFreq(HABIT_KIND_WEEK, weekdays)
}

fun serializeHabitFreq(f: HabitFreq): String {
    // 先去掉越界和重复的星期再序列化，为空时兜底每天
    if (f.kind != HABIT_KIND_WEEK) return HABIT_KIND_DAY
    val wds = f.weekdays.filter { it in HABIT_WEEKDAY_MIN..HABIT_WEEKDAY_MAX }.distinct().sorted()
    return if (wds.isEmpty()) HABIT_KIND_DAY else "w:" + wds.joinToString(",") { it.toString() }
}

// 频率 → 展示文字，星期名取 Dates.WEEK_DAYS[weekday - 1]
fun habitFreqLabel(freq: String): String {
    val hf = parseHabitFreq(freq) ?: return "每天"
    if (hf.kind != HABIT_KIND_WEEK) return "每天"
    val sb = StringBuilder("每周")
    for (w in hf.weekdays) {
        val name = Dates.WEEK_DAYS.getOrNull(w - 1) ?: continue
        sb.append(name)
    }
    return sb.toString()
}

// 该习惯在 dayStart 当天是否生效(每天恒真；每周X 看当天星期是否在列表中)
fun isHabitScheduled(freq: String, dayStart: Long): Boolean {
    val hf = parseHabitFreq(freq) ?: return true
    if (hf.kind != HABIT_KIND_WEEK) return true
    return HabitStreak.weekdayMon1(dayStart) in hf.weekdays
}

// 严格早于 dayStart 的前一个生效日
fun prevHabitDay(freq: String, dayStart: Long): Long {
    val hf = parseHabitFreq(freq) ?: return Dates.startOfDay(Dates.addDays(dayStart, -1))
    if (hf.kind != HABIT_KIND_WEEK) return Dates.startOfDay(Dates.addDays(dayStart, -1))
    // 每周模式最多回溯一个完整星期
    for (i in 1..7) {
        // Take "w:1" starting from a Monday: only i = 7 lands on a Monday, which is the previous
        // week's Monday.
        val cand = Dates.addDays(dayStart, -i.toLong())
        if (isHabitScheduled(freq, cand)) return Dates.startOfDay(cand)
    }
    return Dates.startOfDay(Dates.addDays(dayStart, -1))
}

// 严格晚于 dayStart 的后一个生效日
fun nextHabitDay(freq: String, dayStart: Long): Long {
    val hf = parseHabitFreq(freq) ?: return Dates.startOfDay(Dates.addDays(dayStart, 1))
    if (hf.kind != HABIT_KIND_WEEK) return Dates.startOfDay(Dates.addDays(dayStart, 1))
    // This mirrors prevHabitDay going forward. Take "w:1,5" starting from a Monday: i = 4 gives
    // that week's Friday.
    for (i in 1..7) {
        val cand = Dates.addDays(dayStart, i.toLong())
        if (isHabitScheduled(freq, cand)) return Dates.startOfDay(cand)
    }
    return Dates.startOfDay(Dates.addDays(dayStart, 1))
}

/**
 * The match is exact, so dayStart and the entries must use the same day-start normalization.
 */
fun isHabitDone(doneDays: List<Long>, dayStart: Long): Boolean = dayStart in doneDays

// 统计 [fromDay, toDayExclusive) 内的打卡次数
fun countHabitDone(doneDays: List<Long>, fromDay: Long, toDayExclusive: Long): Int =
    doneDays.count { it >= fromDay && it < toDayExclusive }
