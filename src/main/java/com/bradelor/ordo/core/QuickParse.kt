/*
 * Turns a short Chinese quick-add phrase into a task title, a timestamp, an all-day flag and a
 * display hint. parseQuickAdd first runs findDate, which tries the date recognizers in a fixed
 * priority and keeps the first hit. It cuts that span out of the text and runs findTime on what is
 * left. It then cuts the time span too and combines both hits into one timestamp. Whatever text
 * remains becomes the title. A DateHit either carries an exact instant (KIND_PRECISE, in ts) or a
 * day start (KIND_DAY, in day), never both.
 */
package com.bradelor.ordo.core

import java.time.Instant
import java.time.LocalDate

private const val KIND_PRECISE = "precise"
private const val KIND_DAY = "day"

private const val HINT_NONE = "无日期"

/** 裸时间匹配时跳过"小时"类量词的最多轮数 */
private const val BARE_GUARD_ROUNDS = 8

/**
 * Includes 十 for the regex character classes, but CN_DIGIT_VALUE omits it because parseCnNumber
 * treats 十 as the tens marker rather than a digit.
 */
private const val CN_DIGITS = "零一二两三四五六七八九十"
private val CN_DIGIT_VALUE = mapOf('零' to 0, '一' to 1, '二' to 2, '两' to 2, '三' to 3, '四' to 4, '五' to 5, '六' to 6, '七' to 7, '八' to 8, '九' to 9)

/** hour group：1-2 位数字或最多 3 位汉字 */
private const val HOUR_GROUP = "((?:\\d{1,2}|[$CN_DIGITS]{1,3}))"

/** minute group：可省略（"下午三点"=整点）；半 → 30；数字/汉字 → 0-59 */
private const val MINUTE_GROUP = "(半|\\d{1,2}|[$CN_DIGITS]{1,3})?"

/**
 * Reads a Chinese number up to two digits. "十五" gives 15 because an empty tens part counts as 1,
 * and "二十" gives 20. A token of only 零 gives 0. Any token with two characters before or after 十,
 * or several digits without 十, gives null.
 */
private fun parseCnNumber(token: String): Int? {
    val stripped = token.trimStart('零')
    val body = stripped.ifEmpty { return if (token.isEmpty()) null else 0 }
    if (body.length == 1) return CN_DIGIT_VALUE[body[0]] ?: if (body[0] == '十') 10 else null
    val idx = body.indexOf('十')
    if (idx < 0) return null
    val tensPart = body.substring(0, idx)
    val unitsPart = body.substring(idx + 1)
    if (tensPart.length > 1 || unitsPart.length > 1) return null
    val tens = if (tensPart.isEmpty()) 1 else CN_DIGIT_VALUE[tensPart[0]] ?: return null
    val units = if (unitsPart.isEmpty()) 0 else CN_DIGIT_VALUE[unitsPart[0]] ?: return null
    return tens * 10 + units
}

private fun Char.isAsciiDigit(): Boolean = this in '0'..'9'

private fun parseHourToken(token: String): Int? =
    if (token.isEmpty()) null else if (token[0].isAsciiDigit()) token.toIntOrNull() else parseCnNumber(token)

/**
 * Never fails: an empty group means the full hour, and an unparseable token also falls back to 0
 * minutes.
 */
private fun parseMinute(minText: String): Int = when {
    minText.isEmpty() -> 0
    minText == "半" -> 30
    minText[0].isAsciiDigit() -> minText.toIntOrNull() ?: 0
    else -> parseCnNumber(minText) ?: 0
}

/**
 * The hour used when a period word appears with no clock time, e.g. 下午 alone becomes 15:00.
 */
private val PERIOD_DEFAULT_HOUR = mapOf(
    "凌晨" to 6, "早上" to 8, "早晨" to 8, "上午" to 8,
    "中午" to 12, "下午" to 15, "傍晚" to 18, "晚上" to 20, "夜里" to 20,
)

/** 周几汉字 → 1（周一）..7（周日），无法识别返回 0 */
private fun weekdayFromCn(cn: String): Int = when (cn) {
    "一" -> 1
    "二" -> 2
    "三" -> 3
    "四" -> 4
    "五" -> 5
    "六" -> 6
    "日", "天" -> 7
    else -> 0
}

/**
 * Day hits store the day start and leave ts at 0, so callers read day rather than ts for KIND_DAY.
 */
private fun makeDayHit(start: Int, len: Int, day: Long, hasDefaultTime: Boolean) = DateHit(KIND_DAY, Dates.startOfDay(day), 0L, start, len, hasDefaultTime)

/**
 * 大后天 is checked before 后天 because it contains it; otherwise "大后天" would match 后天 one character
 * later and yield +2 days. 明晚 and 今晚 set hasDefaultTime, which later implies 晚上 for a bare hour
 * and 20:00 when no time is given.
 */
private fun findRelativeDay(text: String, now: Long): DateHit? {
    text.indexOf("大后天").takeIf { it >= 0 }?.let { return makeDayHit(it, 3, Dates.addDays(now, 3), false) }
    text.indexOf("后天").takeIf { it >= 0 }?.let { return makeDayHit(it, 2, Dates.addDays(now, 2), false) }
    text.indexOf("明天").takeIf { it >= 0 }?.let { return makeDayHit(it, 2, Dates.addDays(now, 1), false) }
    text.indexOf("今天").takeIf { it >= 0 }?.let { return makeDayHit(it, 2, now, false) }
    text.indexOf("明晚").takeIf { it >= 0 }?.let { return makeDayHit(it, 2, Dates.addDays(now, 1), true) }
    text.indexOf("今晚").takeIf { it >= 0 }?.let { return makeDayHit(it, 2, now, true) }
    return null
}

private fun findWeekday(text: String, now: Long): DateHit? {
    // The group-1 prefix selects the week: none, 本 and 这 give offset 0, 下 gives 1 and 下下 gives 2.
    // For example, 下周三 gives startOfWeek plus 7 + 2 = 9 days.
    val m = Regex("(本|这|下|下下)?(周|星期|礼拜)(一|二|三|四|五|六|日|天)").find(text) ?: return null
    val dow = weekdayFromCn(m.groupValues[3]).takeIf { it >= 1 } ?: return null
    val offset = when (m.groupValues[1]) { "下" -> 1; "下下" -> 2; else -> 0 }
    var targetDate = Dates.addDays(Dates.startOfWeek(now), (offset * 7 + (dow - 1)).toLong())
    // Only an unprefixed weekday that has already passed rolls forward a week. Today itself stays,
    // because the check uses < 0.
    if (m.groupValues[1].isEmpty() && Dates.daysBetween(now, targetDate) < 0) targetDate = Dates.addDays(targetDate, 7)
    return makeDayHit(m.range.first, m.value.length, targetDate, false)
}

private fun findMonthDay(text: String, now: Long): DateHit? {
    val m = Regex("(\\d{1,2})月(\\d{1,2})(日|号)").find(text) ?: return null
    val month = m.groupValues[1].toIntOrNull() ?: return null
    val day = m.groupValues[2].toIntOrNull() ?: return null
    if (month !in 1..12 || day !in 1..31) return null
    val zone = Dates.zone
    val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    // Building from day 1 plus day − 1 avoids an exception for impossible dates; 2月30日 spills over
    // into early March instead.
    var target = LocalDate.of(today.year, month, 1).plusDays((day - 1).toLong())
        .atStartOfDay(zone).toInstant().toEpochMilli()
    // < 0 而非 <= 0：今天 5月15 日时"5月15号"仍解析为今天，与"周几"取今天规则一致
    if (Dates.daysBetween(now, target) < 0) {
        target = LocalDate.of(today.year + 1, month, 1).plusDays((day - 1).toLong())
            .atStartOfDay(zone).toInstant().toEpochMilli()
    }
    return makeDayHit(m.range.first, m.value.length, target, false)
}

/**
 * Minutes and hours produce an exact instant, e.g. "3小时后" gives now + 10,800,000 ms. Days and
 * weeks produce a day start.
 */
private fun findOffset(text: String, now: Long): DateHit? {
    val m = Regex("(\\d{1,3})(分钟|小时|天|日|周)后").find(text) ?: return null
    val n = m.groupValues[1].toIntOrNull() ?: return null
    if (n < 0) return null
    return when (m.groupValues[2]) {
        "分钟" -> DateHit(KIND_PRECISE, 0, now + n * 60_000L, m.range.first, m.value.length, false)
        "小时" -> DateHit(KIND_PRECISE, 0, now + n * 3_600_000L, m.range.first, m.value.length, false)
        "周" -> makeDayHit(m.range.first, m.value.length, Dates.addDays(now, n * 7L), false)
        else -> makeDayHit(m.range.first, m.value.length, Dates.addDays(now, n.toLong()), false)
    }
}

private fun findNextMonthDay(text: String, now: Long): DateHit? {
    // Both 下月 and 下个月 match, and when no day number follows, d defaults to 1. The target is offset
    // d − 1 days from Dates.endOfMonth(now).
    val m = Regex("下个?月\\s*(\\d{1,2})?\\s*(日|号)?").find(text) ?: return null
    val d = if (m.groupValues[1].isEmpty()) 1 else m.groupValues[1].toIntOrNull() ?: return null
    if (d !in 1..31) return null
    return makeDayHit(m.range.first, m.value.length, Dates.addDays(Dates.endOfMonth(now), (d - 1).toLong()), false)
}

/**
 * A bare "N日/号" first tries this month. If that day is already behind today, it is computed from
 * endOfMonth instead.
 */
private fun findBareDay(text: String, now: Long): DateHit? {
    val m = Regex("(\\d{1,2})(日|号)").find(text) ?: return null
    val d = m.groupValues[1].toIntOrNull() ?: return null
    if (d !in 1..31) return null
    var target = Dates.addDays(Dates.startOfMonth(now), (d - 1).toLong())
    if (Dates.daysBetween(now, target) < 0) target = Dates.addDays(Dates.endOfMonth(now), (d - 1).toLong())
    return makeDayHit(m.range.first, m.value.length, target, false)
}

/**
 * The order matters: findMonthDay and findNextMonthDay run before findBareDay, because "5月15号" and
 * "下个月3号" also contain a bare "15号" or "3号". findOffset runs before findBareDay so that "3日后"
 * becomes an offset.
 */
private fun findDate(text: String, now: Long): DateHit? =
    findRelativeDay(text, now)
        ?: findWeekday(text, now)
        ?: findMonthDay(text, now)
        ?: findNextMonthDay(text, now)
        ?: findOffset(text, now)
        ?: findBareDay(text, now)

/**
 * Strips only leading and trailing characters from the set; punctuation inside the title is kept.
 */
private fun trimPunct(s: String): String {
    val punct = "，。,.、-—:："
    var start = 0
    var end = s.length
    while (start < end && punct.indexOf(s[start]) >= 0) start++
    while (end > start && punct.indexOf(s[end - 1]) >= 0) end--
    return s.substring(start, end)
}

/**
 * Does nothing when the span is empty or starts out of range, and clips an overlong span to the
 * end of the text.
 */
private fun removeSpan(text: String, start: Int, len: Int): String =
    if (len > 0 && start >= 0 && start < text.length) {
        val end = (start + len).coerceAtMost(text.length)
        text.substring(0, start) + text.substring(end)
    } else text

/** 上午/凌晨/早上/早晨 与 夜里/晚上 的"12"是 00:xx 而非 12:xx；"上午12点"="晚上12点"=00:00 */
private fun normalizeHour(period: String, hour: Int): Int = when (period) {
    "下午", "傍晚" -> if (hour < 12) hour + 12 else hour
    "夜里", "晚上" -> if (hour < 12) hour + 12 else if (hour == 12) 0 else hour
    "上午", "凌晨", "早上", "早晨" -> if (hour == 12) 0 else hour
    "中午" -> if (hour in 1..2) hour + 12 else hour
    else -> hour
}

/**
 * For example, "下午三点半" gives hour 3, which normalizeHour turns into 15, and 半 gives 30, so the
 * result is 15:30. Hours outside 0..23 after normalization, such as 下午25点, reject the match.
 */
private fun matchPeriodTime(text: String): TimeHit? {
    val m = Regex("(凌晨|早上|早晨|上午|中午|下午|傍晚|晚上|夜里)\\s*$HOUR_GROUP(点|时|[:：])$MINUTE_GROUP(分)?").find(text) ?: return null
    val period = m.groupValues[1]
    val h = parseHourToken(m.groupValues[2]) ?: return null
    val hour = normalizeHour(period, h)
    val min = parseMinute(m.groupValues[4])
    if (hour !in 0..23 || min !in 0..59) return null
    return TimeHit(hour, min, m.range.first, m.value.length)
}

/**
 * A match preceded by 小, or one ending in 时 and directly followed by 后, is treated as a duration
 * rather than a clock time.
 */
private fun isQuantifierHour(text: String, start: Int, len: Int): Boolean {
    if (start > 0 && text[start - 1] == '小') return true
    val tail = start + len
    return tail - 1 >= 0 && tail - 1 < text.length && tail < text.length && text[tail - 1] == '时' && text[tail] == '后'
}

/**
 * When a match is rejected as a duration, the search restarts one character past its start in the
 * full text. At most BARE_GUARD_ROUNDS candidates are examined before giving up.
 */
private fun matchBareTime(text: String, impliedPeriod: String): TimeHit? {
    var rest = text
    var offset = 0
    repeat(BARE_GUARD_ROUNDS) {
        val m = Regex("$HOUR_GROUP(点|时)$MINUTE_GROUP(分)?").find(rest) ?: return null
        val absStart = offset + m.range.first
        if (isQuantifierHour(text, absStart, m.value.length)) {
            offset = absStart + 1
            rest = text.substring(offset)
            return@repeat
        }
        val h = parseHourToken(m.groupValues[1]) ?: return null
        val hour = normalizeHour(impliedPeriod, h)
        val min = parseMinute(m.groupValues[3])
        if (hour !in 0..23 || min !in 0..59) return null
        // The bare flag is set only when no period was implied, so a time inside "今晚8点" is never
        // reinterpreted as a morning time.
        return TimeHit(hour, min, absStart, m.value.length, impliedPeriod.isEmpty())
    }
    return null
}

private fun matchColonTime(text: String, impliedPeriod: String): TimeHit? {
    val m = Regex("(\\d{1,2})[:：](\\d{2})").find(text) ?: return null
    val h = m.groupValues[1].toIntOrNull() ?: return null
    val hour = normalizeHour(impliedPeriod, h)
    val min = m.groupValues[2].toIntOrNull() ?: return null
    if (hour !in 0..23 || min !in 0..59) return null
    return TimeHit(hour, min, m.range.first, m.value.length)
}

private fun matchPeriodOnly(text: String): TimeHit? {
    // The lookahead rejects a period followed by an ASCII digit, leaving such text to the time
    // matchers.
    val m = Regex("""(凌晨|早上|早晨|上午|中午|下午|傍晚|晚上|夜里)(?!\s*\d)""").find(text) ?: return null
    return TimeHit(PERIOD_DEFAULT_HOUR[m.groupValues[1]] ?: return null, 0, m.range.first, m.value.length)
}

private fun findTime(text: String, impliedPeriod: String): TimeHit? =
    matchPeriodTime(text)
        ?: matchBareTime(text, impliedPeriod)
        ?: matchColonTime(text, impliedPeriod)
        ?: matchPeriodOnly(text)

/** 裸时间消歧：先取上午时刻，已过则取下午时刻，都已过则取次日上午 */
private fun pickBareTodayTs(dayStart: Long, hour: Int, min: Int, now: Long): Long {
    // For example, at 10:00 a bare "3点" gives 03:00, which has passed, so it takes 15:00. At 16:00
    // both have passed, so it takes 03:00 on the next day.
    val ts24 = Dates.dayAt(dayStart, hour, min)
    val ts12 = Dates.dayAt(dayStart, hour + 12, min)
    return when {
        ts24 > now -> ts24
        ts12 > now -> ts12
        else -> ts24 + DAY_MS
    }
}

/**
 * Only hours 1..6 without a period are treated as possibly afternoon.
 */
private fun isBareAmbiguous(t: TimeHit) = t.bare && t.hour in 1..6

/** 两个时间戳是否落在同一天 */
private fun isSameDay(dayStart: Long, now: Long): Boolean =
    Dates.startOfDay(dayStart) == Dates.startOfDay(now)

/**
 * Date spans are removed before the time search, so timeHit offsets refer to the shortened text t
 * rather than the input.
 */
fun parseQuickAdd(text: String, now: Long): QuickAddResult {
    var t = text
    val dateHit = findDate(text, now)
    // True only when the chosen date hit is itself an unprefixed weekday, for example "周三". That
    // is the case where a time already passed today must move to next week.
    val weekdayHead = Regex("(本|这|下|下下)?(周|星期|礼拜)(一|二|三|四|五|六|日|天)")
        .find(text)?.let { dateHit != null && it.groupValues[1].isEmpty() && it.range.first == dateHit.start } ?: false
    if (dateHit != null) t = removeSpan(t, dateHit.start, dateHit.len)
    val timeHit = findTime(t, if (dateHit != null && dateHit.hasDefaultTime) "晚上" else "")
    if (timeHit != null) t = removeSpan(t, timeHit.start, timeHit.len)

    var time = 0L
    var isAllDay = false
    var hasTime = false
    when {
        // Offsets such as "2小时后" already carry an exact instant, so any time hit is ignored here,
        // although its span was still removed from the title.
        dateHit != null && dateHit.kind == KIND_PRECISE -> { time = dateHit.ts; hasTime = true }
        dateHit != null && timeHit != null -> {
            time = Dates.dayAt(dateHit.day, timeHit.hour, timeHit.minute); hasTime = true
            // On another day an ambiguous bare hour becomes afternoon, e.g. 明天3点 gives 15:00. On
            // the same day pickBareTodayTs picks the next future occurrence.
            if (isBareAmbiguous(timeHit)) {
                time = if (isSameDay(dateHit.day, now))
                    pickBareTodayTs(dateHit.day, timeHit.hour, timeHit.minute, now)
                else Dates.dayAt(dateHit.day, timeHit.hour + 12, timeHit.minute)
            } else if (weekdayHead && time <= now) time = Dates.addDays(time, 7)
        }
        // Without a time, 明晚 and 今晚 default to 20:00, and other dates become all-day at the day
        // start.
        dateHit != null -> {
            if (dateHit.hasDefaultTime) { time = Dates.dayAt(dateHit.day, 20, 0); hasTime = true }
            else { time = dateHit.day; isAllDay = true }
            hasTime = true
        }
        // A time with no date means today, or tomorrow if that moment has already passed.
        timeHit != null -> {
            time = Dates.dayAt(now, timeHit.hour, timeHit.minute); hasTime = true
            if (isBareAmbiguous(timeHit)) time = pickBareTodayTs(now, timeHit.hour, timeHit.minute, now)
            else if (time <= now) time = Dates.dayAt(Dates.addDays(now, 1), timeHit.hour, timeHit.minute)
        }
    }

    // If removing the date and time leaves nothing, the whole trimmed input becomes the title.
    val title = trimPunct(jsCollapseWs(t)).trim().ifEmpty { text.trim() }
    val hint = when {
        // time stays 0 only when neither a date nor a time was found.
        time <= 0L -> HINT_NONE
        isAllDay -> Dates.formatFriendly(time, now)
        else -> "${Dates.formatFriendly(time, now)} ${Dates.formatTime(time)}"
    }
    return QuickAddResult(title, time, isAllDay, hasTime, hint)
}
