/*
 * Parses, serializes and labels repeat rules stored as four colon-separated fields, and computes a
 * task's next due time from them. parseRepeat and serializeRepeat convert between the stored text
 * and RepeatRule, dropping weekdays outside 1..7. The label functions parse first and fall back to
 * "不重复" or "" when parsing fails. nextDue calls advanceOnce repeatedly from the task's due time;
 * advanceOnce picks day, week, month or year stepping, and the loop stops at the first result
 * after now, past the until day, or at the step limit.
 */
package com.bradelor.ordo.core

import com.bradelor.ordo.model.Task
import java.time.Instant

/**
 * 重复规则核心逻辑（解释器）。
 *
 * 存储格式：`freq:interval:weekdays:until`。
 *   - freq: "d" 天 / "w" 周 / "m" 月 / "y" 年
 *   - interval: 1..99
 *   - weekdays: 例如 "1,3,5"（1=周一 … 7=周日），空表示不限周间日；仅 w 生效
 *   - until: 结束日 epoch 毫秒，0 表示永不结束
 * 例： "w:1:1,3,5:0" = 每周 周一/周三/周五 永不结束
 */
private const val FREQ_DAY = "d"
private const val FREQ_WEEK = "w"
private const val FREQ_MONTH = "m"
private const val FREQ_YEAR = "y"
private const val DSL_SEGMENTS = 4
/**
 * Caps the number of nextDue iterations and sets the minimum day-by-day scan length for weekly
 * rules with weekdays.
 */
private const val MAX_STEPS = 400
private const val LABEL_NONE = "不重复"
private const val UNTIL_PREFIX = "，至"
private const val FREQ_LABEL_DEFAULT = "天"
const val REPEAT_NONE = ""
private val WEEKDAY_CN = listOf("一", "二", "三", "四", "五", "六", "日")

private fun isFreq(freq: String): Boolean = freq == FREQ_DAY || freq == FREQ_WEEK || freq == FREQ_MONTH || freq == FREQ_YEAR

/**
 * Reads an optional sign and then leading digits, ignoring anything after them, so "12x" gives 12.
 * A string with no digits gives null, and magnitudes beyond Long.MAX_VALUE are clamped to it.
 */
private fun parseIntOrNull(s: String): Long? {
    val t = s.trim()
    if (t.isEmpty()) return null
    var i = 0
    var neg = false
    if (i < t.length && (t[i] == '+' || t[i] == '-')) {
        neg = t[i] == '-'
        i++
    }
    var digits = 0
    var acc = 0L
    while (i < t.length && t[i] in '0'..'9') {
        val d = (t[i] - '0').toLong()
        // Checks before multiplying, so acc * 10 + d can never wrap past Long.MAX_VALUE.
        acc = if (acc > (Long.MAX_VALUE - d) / 10) Long.MAX_VALUE else acc * 10 + d
        digits++
        i++
    }
    if (digits == 0) return null
    return if (neg) -acc else acc
}

/**
 * Returns null when the text is empty, has other than four segments, or has an unknown freq code;
 * bad values in the other fields fall back to defaults instead of rejecting the rule.
 */
fun parseRepeat(text: String): RepeatRule? {
    if (text.isEmpty()) return null
    val segs = text.split(":")
    if (segs.size != DSL_SEGMENTS) return null
    val freq = segs[0]
    if (!isFreq(freq)) return null
    // A missing, unparsable or out-of-range interval becomes 1; for example "d:0::0" parses as
    // daily with interval 1.
    val interval = parseIntOrNull(segs[1])?.takeIf { it in 1..99 }?.toInt() ?: 1
    val weekdays = mutableListOf<Int>()
    if (segs[2].isNotEmpty()) {
        for (tok in segs[2].split(",")) {
            val v = parseIntOrNull(tok)
            // Invalid tokens are skipped and duplicates are kept, so "1,9,x,1" yields [1, 1].
            if (v != null && v in 1..7) weekdays.add(v.toInt())
        }
    }
    // Negative or unparsable until values become 0, meaning the series never ends.
    val until = parseIntOrNull(segs[3])?.takeIf { it >= 0 } ?: 0L
    return RepeatRule(freq, interval, weekdays, until)
}

fun serializeRepeat(rule: RepeatRule): String {
    // The "" result equals REPEAT_NONE, which parseRepeat turns back into null.
    if (!isFreq(rule.freq)) return ""
    if (rule.interval < 1 || rule.interval > 99) return ""
    val wdStr = buildString {
        for (n in rule.byWeekday) {
            if (n < 1 || n > 7) continue
            if (isNotEmpty()) append(',')
            append(n)
        }
    }
    // Negative until values are written as 0, so they round-trip as never-ending.
    val untilClean = if (rule.until > 0) rule.until else 0L
    return "${rule.freq}:${rule.interval}:$wdStr:$untilClean"
}

/** 由简单参数直接拼一个规则 */
fun makeRule(
    freq: String,
    interval: Int,
    byWeekday: List<Int>,
    until: Long,
): RepeatRule = RepeatRule(freq, interval, byWeekday.toList(), until)

/** 周内位置（1=周一 … 7=周日）→ 中文字，越界返回 "" */
private fun weekdayText(mon1: Int): String {
    if (mon1 < 1 || mon1 > 7) return ""
    return WEEKDAY_CN[mon1 - 1]
}

/** 人话标签，如 "每天" "每3天" "每周一三五" "每年" "每月" */
private fun baseLabel(rule: RepeatRule): String = when {
    rule.freq == FREQ_DAY -> if (rule.interval == 1) "每天" else "每${rule.interval}天"
    rule.freq == FREQ_WEEK -> {
        val head = if (rule.interval == 1) "每周" else "每${rule.interval}周"
        if (rule.byWeekday.isEmpty()) {
            head
        } else {
            val sb = StringBuilder(head)
            // Weekday characters follow the stored order, so [5, 1] renders as "每周五一".
            for (d in rule.byWeekday) sb.append(weekdayText(d))
            sb.toString()
        }
    }
    rule.freq == FREQ_MONTH -> if (rule.interval == 1) "每月" else "每${rule.interval}月"
    else -> if (rule.interval == 1) "每年" else "每${rule.interval}年"
}

fun repeatLabel(text: String): String {
    val parsed = parseRepeat(text) ?: return LABEL_NONE
    val head = baseLabel(parsed)
    if (parsed.until > 0) {
        // Formatted relative to the current clock, so the same rule can produce a different label
        // on another day.
        val untilText = Dates.formatFriendly(parsed.until, System.currentTimeMillis())
        return head + UNTIL_PREFIX + untilText
    }
    return head
}

/** 仅返回节奏部分，如 "每3天" / "每周一三五" */
fun repeatLabelShort(text: String): String {
    val parsed = parseRepeat(text) ?: return ""
    return baseLabel(parsed)
}

/**
 * 预设快捷 → 序列化存储串。freq: "day" | "week" | "month" | "year"。
 * 其它情况返回 ""。
 */
fun presetRule(freq: String): String = when (freq) {
    "day" -> serializeRepeat(makeRule(FREQ_DAY, 1, emptyList(), 0L))
    "week" -> serializeRepeat(makeRule(FREQ_WEEK, 1, emptyList(), 0L))
    "month" -> serializeRepeat(makeRule(FREQ_MONTH, 1, emptyList(), 0L))
    "year" -> serializeRepeat(makeRule(FREQ_YEAR, 1, emptyList(), 0L))
    else -> ""
}

/** freq → 单位词（"天"/"周"/"月"/"年"） */
fun freqLabel(freq: String): String = when (freq) {
    FREQ_WEEK -> "周"
    FREQ_MONTH -> "月"
    FREQ_YEAR -> "年"
    else -> FREQ_LABEL_DEFAULT
}

/**
 * 下一次到期：从任务到期日（无到期日时取 [now]）起，按 freq + interval 逐步前移，
 * 取首个 > [now] 的落点；超过 until 或在 [MAX_STEPS] 步内找不到时返回 0。
 * 周节奏用 `interval` 表示跨过多少整周；合法落点须满足 week-index 对齐与 weekday 命中。
 */
fun nextDue(task: Task, now: Long): Long {
    val rule = parseRepeat(task.repeatRule) ?: return 0L
    // A task without a due time starts stepping from now, so its first result is one interval
    // after now.
    val baseTs = if (task.dueAt > 0) task.dueAt else now
    // 以起点日作为「月 / 年」节奏的目标日锚点
    val baseDay = Instant.ofEpochMilli(baseTs).atZone(Dates.zone).dayOfMonth
    var prev = baseTs
    var steps = 0
    while (steps < MAX_STEPS) {
        val cand = advanceOnce(prev, rule, baseDay, baseTs)
        if (cand <= 0L) return 0L
        // Ends the series once the candidate falls on a later day than until; a candidate on the
        // until day itself is still returned.
        if (rule.until > 0L && Dates.daysBetween(rule.until, cand) > 0) return 0L
        // Candidates at or before now are not returned but become the starting point for the next
        // step.
        if (cand > now) return cand
        prev = cand
        steps++
    }
    return 0L
}

/** 从上一刻向前推进一个最小步长（daily 跳一个间隔；weekly 按周粒度跨越） */
private fun advanceOnce(
    prev: Long,
    rule: RepeatRule,
    baseDay: Int,
    baseTs: Long,
): Long = when {
    rule.freq == FREQ_DAY -> Dates.addDays(prev, rule.interval.toLong())
    rule.freq == FREQ_WEEK -> {
        if (rule.byWeekday.isEmpty()) {
            // Without weekdays, a weekly rule jumps a whole number of weeks, keeping the weekday
            // of prev.
            Dates.addDays(prev, rule.interval * 7L)
        } else {
            val anchor = Dates.startOfWeek(baseTs)
            var cand: Long
            // Scans forward one day at a time. If no matching day is found within MAX_STEPS days
            // (or interval + 1 weeks, if longer), it yields 0, which nextDue treats as the end of
            // the series.
            var i = 1
            var out = 0L
            // With the largest interval, 99, the bound is (99 + 1) * 7 = 700 days, which covers a
            // full skipped cycle.
            while (i <= maxOf(MAX_STEPS, (rule.interval + 1) * 7)) {
                cand = Dates.addDays(prev, i.toLong())
                // Week offsets are counted from the week containing baseTs. With interval 2 and
                // weekdays [1], a Monday one week after the anchor gives 1 % 2 ≠ 0 and is skipped,
                // while a Monday two weeks after is accepted.
                val weeksFromAnchor = Math.round(Dates.daysBetween(anchor, Dates.startOfWeek(cand)) / 7.0)
                if (weeksFromAnchor >= 0 &&
                    weeksFromAnchor % rule.interval == 0L &&
                    rule.byWeekday.contains(weekdayMon1(cand))
                ) {
                    out = cand
                    break
                }
                i++
            }
            out
        }
    }
    rule.freq == FREQ_MONTH -> advanceMonth(prev, rule.interval.toLong(), baseDay)
    rule.freq == FREQ_YEAR -> advanceYear(prev, rule.interval.toLong(), baseDay)
    else -> 0L
}

/** 周内位置 1=周一 ... 7=周日 */
private fun weekdayMon1(ts: Long): Int {
    // java.time numbers days from Monday=1 to Sunday=7, which matches the stored weekday
    // numbering.
    val dow = Instant.ofEpochMilli(ts).atZone(Dates.zone).dayOfWeek
    return dow.value // MONDAY=1 ... SUNDAY=7
}

private fun advanceMonth(prev: Long, interval: Long, baseDay: Int): Long {
    val z = Instant.ofEpochMilli(prev).atZone(Dates.zone)
    // Moving to day 1 before adding months avoids end-of-month clamping from prev's own day; the
    // time of day is kept.
    val first = z.withDayOfMonth(1).plusMonths(interval)
    // A rule anchored on day 31 gives the 28th or 29th in February and goes back to the 31st in
    // March.
    val day = minOf(baseDay, first.toLocalDate().lengthOfMonth())
    return first.withDayOfMonth(day).toInstant().toEpochMilli()
}

private fun advanceYear(prev: Long, interval: Long, baseDay: Int): Long {
    val z = Instant.ofEpochMilli(prev).atZone(Dates.zone)
    val first = z.withDayOfMonth(1).plusYears(interval)
    // Day 29 of a leap-year February becomes day 28 in a year whose February has 28 days.
    val day = minOf(baseDay, first.toLocalDate().lengthOfMonth())
    return first.withDayOfMonth(day).toInstant().toEpochMilli()
}
