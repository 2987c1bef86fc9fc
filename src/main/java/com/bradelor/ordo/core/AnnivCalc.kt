/*
 * Turns anniversary dates into day ordinals counted from 1970-01-01, works out each one's next
 * occurrence, and builds the display text and the sorted home-page cards from it. Timestamps first
 * go through toDayOrdinal, which uses local midnight in Dates.zone. annivOccurrenceOrdinal then
 * picks the solar rule in nextOccurrence or the lunar rule in Lunar, and buildItems joins the
 * results into cards sorted by compareAnniv. annivTriggerOrdinal turns an occurrence and a lead
 * time into the day a reminder fires. All functions are pure; constants are the only shared state.
 */
package com.bradelor.ordo.core

import java.time.Instant
import java.time.LocalDate

/*
 * 纪念日引擎 · 纯函数。
 *
 * 公历 ↔ 天序采用 days_from_civil / civil_from_days 算法。
 */

/** 标题长度上限（Java String.length / Kotlin String.length，按 UTF-16 code unit）。 */
const val ANNIV_TITLE_MAX = 30

/** 纪念日条数上限。 */
const val ANNIV_MAX = 50

/** 提前提醒天数默认值。 */
const val ANNIV_REMIND_DAYS_DEFAULT = 3

/** 提前提醒天数上限；-1 表示"不提醒"。 */
const val ANNIV_REMIND_DAYS_MAX = 30

/** 带提醒的纪念日数量上限。 */
const val ANNIV_REMINDER_MAX = 3

/** -1 = 不设提醒。 */
const val ANNIV_REMIND_NONE = -1

/** 0 = 阳历（默认）/ 1 = 农历（按每年农历日推算）。 */
const val ANNIV_CALENDAR_SOLAR = 0
const val ANNIV_CALENDAR_LUNAR = 1

/** lunarLeap 字段：0=非闰(默认) / 1=按闰月计(仅农历生效)。 */
const val ANNIV_LEAP_OFF = 0
const val ANNIV_LEAP_ON  = 1

/** yearly 的整数表示：0=不循环 / 1=每年循环。 */
const val ANNIV_YEARLY_OFF = 0
const val ANNIV_YEARLY_ON = 1

/** 提醒触发时刻固定为 09:00。 */
const val ANNIV_TRIGGER_HOUR = 9

/** [annivTriggerOrdinal] 的"不触发"返回值。 */
const val ANNIV_TRIGGER_NONE = -1L

/** 标题为空时的展示名。 */
const val ANNIV_UNNAMED = "未命名"

/** 纪念日色板，按条目次序循环取色。 */
val ANNIV_COLORS = listOf("brand", "success", "warning", "danger", "study", "health")

/**
 * A date of 0 marks the date as unset, and buildItems skips such entries.
 */
fun createEmptyAnniv(now: Long): Anniv = Anniv(date = 0L, yearly = true, remindDays = ANNIV_REMIND_DAYS_DEFAULT, createdAt = now)

// -------- 闰年 / 月内天数 --------

fun isLeapYear(year: Int): Boolean = year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)

fun daysInMonth(year: Int, month: Int): Int = when (month) {
    2 -> if (isLeapYear(year)) 29 else 28
    4, 6, 9, 11 -> 30
    else -> 31
}

/** 把日期 clamp 到该月可用天数：4 月 31 → 30；闰年 2/29 → 非闰年 2/28。 */
fun clampDay(year: Int, month: Int, day: Int): Int {
    // A day below 1 becomes 1, and a day past the month's end becomes the last day, e.g.
    // clampDay(2023, 2, 29) = 28.
    val d = if (day < 1) 1 else day
    val last = daysInMonth(year, month)
    return if (d > last) last else d
}

// -------- 公历 ↔ 天序 --------

fun dayOrdinal(year: Int, month: Int, day: Int): Long {
    // January and February count as months 11 and 12 of the previous year, so a leap day falls at
    // the end of the shifted year. Trace for 1970-01-01: y=1969, yoe=369, doy=306, doe=135080, and
    // era 4 gives 584388+135080−719468 = 0.
    val y = if (month <= 2) year - 1 else year
    // floorDiv keeps years before 0 in the right 400-year era; each era has exactly 146097 days.
    val era = Math.floorDiv(y, 400)
    val yoe = y - era * 400            // [0, 399]
    val doy = (153L * (if (month > 2) month - 3 else month + 9) + 2) / 5 + day - 1 // [0, 365]
    val doe = yoe.toLong() * 365 + yoe / 4 - yoe / 100 + doy
    return era.toLong() * 146097 + doe - 719468L
}

/** [civilFromOrdinal] 返回 [year, month, day]。 */
fun civilFromOrdinal(ord: Long): IntArray {
    // This inverts dayOrdinal: shift to the March-based epoch, find the era, then find the year
    // within the era after removing leap days.
    val z = ord + 719468L
    val era = Math.floorDiv(z, 146097L)
    val doe = z - era * 146097
    val yoe = Math.floorDiv(doe - doe / 1460 + doe / 36524 - doe / 146096, 365L)
    val y = yoe + era * 400
    val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
    val mp = (5 * doy + 2) / 153
    val day = doy - (153 * mp + 2) / 5 + 1
    // mp 0..9 maps to March..December, and mp 10..11 maps to January..February of the next civil
    // year (outYear).
    val month = if (mp < 10) mp + 3 else mp - 9
    val outYear = if (month <= 2) y + 1 else y
    return intArrayOf(outYear.toInt(), month.toInt(), day.toInt())
}

// -------- 下一次出现（天序坐标系）--------

/** 年度循环：取今年同月同日（clamped）；还没到取今年，已过取下年。非循环：永远是 [anchorOrd]。 */
fun nextOccurrence(yearly: Boolean, anchorOrd: Long, nowOrd: Long): Long {
    // Today counts as upcoming (>=). Trace: anchor 2020-02-29 with now 2023-03-01 gives
    // 2023-02-28, which has passed, so the result is 2024-02-29.
    if (!yearly) return anchorOrd
    val ymd = civilFromOrdinal(anchorOrd)
    val month = ymd[1]
    val day = ymd[2]
    val nowYear = civilFromOrdinal(nowOrd)[0]
    val thisYearOrd = dayOrdinal(nowYear, month, clampDay(nowYear, month, day))
    if (thisYearOrd >= nowOrd) return thisYearOrd
    val next = nowYear + 1
    return dayOrdinal(next, month, clampDay(next, month, day))
}

/** 纪念日真实触发日：阳历沿用 [nextOccurrence]；农历按每年农历月日推回阳历，换算失败时退回阳历规则。 */
fun annivOccurrenceOrdinal(
    calendarType: Int,
    yearly: Boolean,
    anchorOrd: Long,
    lunarLeap: Boolean,
    nowOrd: Long,
): Long {
    // A non-yearly entry returns its anchor for both calendars. Each null from Lunar falls back to
    // the solar yearly rule.
    if (!yearly) return anchorOrd
    if (!annivIsLunar(calendarType)) return nextOccurrence(true, anchorOrd, nowOrd)
    val ymd = civilFromOrdinal(anchorOrd)
    val lunar = Lunar.solarToLunar(ymd[0], ymd[1], ymd[2])
        ?: return nextOccurrence(true, anchorOrd, nowOrd)
    val nowYmd = civilFromOrdinal(nowOrd)
    // Leap handling is on when the user asked for it or when the anchor date itself lies in a leap
    // lunar month.
    val occurrence = Lunar.nextLunarOccurrence(
        lunar.month,
        lunar.d,
        lunarLeap || lunar.leap,
        LocalDate.of(nowYmd[0], nowYmd[1], nowYmd[2]),
    ) ?: return nextOccurrence(true, anchorOrd, nowOrd)
    return dayOrdinal(occurrence.solar.y, occurrence.solar.m, occurrence.solar.d)
}

/** 农历模式的只读提示。 */
fun annivLunarText(occurrenceOrd: Long, calendarType: Int): String {
    // Returns empty for solar entries, and also when Lunar cannot convert the occurrence day.
    if (!annivIsLunar(calendarType)) return ""
    val ymd = civilFromOrdinal(occurrenceOrd)
    return Lunar.solarToLunar(ymd[0], ymd[1], ymd[2])?.label().orEmpty()
}

/** 仅农历且日期已设置时给出农历提示。 */
fun annivLunarHint(dateTs: Long, calendarType: Int): String =
    if (annivIsLunar(calendarType) && dateTs > 0L) {
        // A dateTs of 0 or less means no date is set, so no hint is shown.
        annivLunarText(toDayOrdinal(dateTs), calendarType)
    } else {
        ""
    }

fun lunarLeapSelectable(dateTs: Long): Boolean {
    // Returns true only when Lunar returns a result for the leap version of the anchor's lunar
    // month and day and that result's fellBack is false. A null from either call gives false.
    if (dateTs <= 0L) return false
    val ymd = civilFromOrdinal(toDayOrdinal(dateTs))
    val lunar = Lunar.solarToLunar(ymd[0], ymd[1], ymd[2]) ?: return false
    return Lunar.lunarToSolar(lunar.y, lunar.month, lunar.d, true)?.fellBack == false
}

/** 第几次纪念：非循环恒 0；循环时 = occOrd 年 - anchorOrd 年 + 1（anchor 晚于 occ 时为 0）。 */
fun anniversaryCount(yearly: Boolean, anchorOrd: Long, occOrd: Long): Int {
    // The anchor year counts as the first time. Trace: anchor in 2020 and occurrence in 2024 give
    // 5.
    if (!yearly) return 0
    val anchorYear = civilFromOrdinal(anchorOrd)[0]
    val occYear = civilFromOrdinal(occOrd)[0]
    return if (anchorYear > occYear) 0 else occYear - anchorYear + 1
}

// -------- 标题校验 --------

fun annivTitleValid(title: String): Boolean {
    // The title is trimmed before checking. Length counts UTF-16 units, so a character outside the
    // BMP uses 2 of the 30.
    val t = title.trim()
    if (t.isEmpty()) return false
    return t.length <= ANNIV_TITLE_MAX
}

// -------- 展示文案 --------

/** 0 = "就是今天"、正 = "还有 N 天"、负 = "已过 N 天"。 */
fun remainderText(days: Int): String = when {
    days == 0 -> "就是今天"
    days > 0 -> "还有 $days 天"
    else -> "已过 ${-days} 天"
}

fun annivDateText(ord: Long): String {
    val ymd = civilFromOrdinal(ord)
    return "${ymd[0]}年${ymd[1]}月${ymd[2]}日"
}

fun annivDateShort(ord: Long): String {
    val ymd = civilFromOrdinal(ord)
    return "${ymd[1]}月${ymd[2]}日"
}

/** 副行文案："第 N 年"；N ≤ 1 时为空。 */
fun annivYearText(yearly: Boolean, anchorOrd: Long, occOrd: Long): String {
    // Both 0 (non-yearly) and 1 (the anchor's own year) give an empty line.
    val n = anniversaryCount(yearly, anchorOrd, occOrd)
    return if (n <= 1) "" else "第 $n 年"
}

fun annivRemindText(remindDays: Int): String = when {
    remindDays < 0 -> "不提醒"
    // The hour is written into the text and is not read from ANNIV_TRIGGER_HOUR.
    remindDays == 0 -> "当天 · 09:00"
    else -> "提前 $remindDays 天 · 09:00"
}

// -------- 时间戳 ↔ 天序 --------

/** 把时间戳归一到本地 0 点天序坐标。 */
fun toDayOrdinal(ts: Long): Long {
    // Normalising to the start of the day first makes any time within a local day map to the same
    // ordinal.
    val dayStart = Dates.startOfDay(ts)
    val date = Instant.ofEpochMilli(dayStart).atZone(Dates.zone).toLocalDate()
    return dayOrdinal(date.year, date.monthValue, date.dayOfMonth)
}

/** 天序 → 当天 0 点时间戳（Dates.zone 午夜）。 */
fun toDayStart(ord: Long): Long {
    // This is the inverse of toDayOrdinal for the same Dates.zone.
    val ymd = civilFromOrdinal(ord)
    return LocalDate.of(ymd[0], ymd[1], ymd[2]).atStartOfDay(Dates.zone).toInstant().toEpochMilli()
}

// -------- 实体 → 展示条目 --------

/**
 * 实体列表 → 首页卡片流。
 * 排序：未到（含今天）按剩余天数升序在前 → 已过按距今由近到远；同天以创建时间、再以 id 兜底。
 */
fun buildItems(list: List<Anniv>, now: Long): List<AnnivItem> {
    if (list.isEmpty()) return emptyList()
    val nowOrd = toDayOrdinal(now)
    val built = ArrayList<Pair<AnnivItem, Long>>(list.size)
    for (anniv in list) {
        // Entries with no date get no card and no colour.
        if (anniv.date <= 0L) continue
        val anchorOrd = toDayOrdinal(anniv.date)
        val occOrd = annivOccurrenceOrdinal(anniv.calendarType, anniv.yearly, anchorOrd, anniv.lunarLeap == ANNIV_LEAP_ON, nowOrd)
        val daysLeft = annivDaysLeft(occOrd, nowOrd)
        val title = anniv.title.trim().ifEmpty { ANNIV_UNNAMED }
        // The colour index uses built.size, so colours follow the input order of kept entries and
        // are fixed before sorting.
        val item = AnnivItem(
            anniv.id,
            title,
            daysLeft,
            occOrd,
            annivDateText(occOrd),
            remainderText(daysLeft),
            annivYearText(anniv.yearly, anchorOrd, occOrd),
            anniv.yearly,
            anniv.remindDays,
            ANNIV_COLORS[built.size % ANNIV_COLORS.size],
            anniv.calendarType,
            annivLunarText(occOrd, anniv.calendarType),
        )
        // The tie-break key is createdAt when it is positive, otherwise the id.
        built.add(item to if (anniv.createdAt > 0L) anniv.createdAt else anniv.id)
    }
    return built.sortedWith { a, b ->
        compareAnniv(a.first.daysLeft, a.second, a.first.id, b.first.daysLeft, b.second, b.first.id)
    }.map { it.first }
}

/**
 * Plain ordinal difference: 0 means today, and a negative value means the occurrence has passed.
 */
fun annivDaysLeft(occOrd: Long, nowOrd: Long): Int = (occOrd - nowOrd).toInt()

fun annivIsLunar(calendarType: Int): Boolean = calendarType == ANNIV_CALENDAR_LUNAR

/**
 * Trace: an occurrence 5 days away with remindDays 3 fires in 2 days. An occurrence 1 day away
 * with remindDays 3 would land in the past, so it fires on the occurrence day itself.
 */
fun annivTriggerOrdinal(occOrd: Long, remindDays: Int, nowOrd: Long): Long = when {
    remindDays < 0 -> ANNIV_TRIGGER_NONE
    occOrd < nowOrd -> ANNIV_TRIGGER_NONE
    occOrd - remindDays >= nowOrd -> occOrd - remindDays
    else -> occOrd
}

/**
 * -1 (no reminder) and 0..30 are kept. Any other value, such as 31 or -5, resets to the default of
 * 3.
 */
fun clampRemindDays(remindDays: Int): Int = when (remindDays) {
    ANNIV_REMIND_NONE -> ANNIV_REMIND_NONE
    in 0..ANNIV_REMIND_DAYS_MAX -> remindDays
    else -> ANNIV_REMIND_DAYS_DEFAULT
}

fun compareAnniv(daysA: Int, createdA: Long, idA: Long, daysB: Int, createdB: Long, idB: Long): Int {
    val negA = daysA < 0
    val negB = daysB < 0
    // Upcoming entries (days ≥ 0, today included) sort before past ones.
    if (negA != negB) return if (!negA) -1 else 1
    // Upcoming entries sort ascending by days left. Past entries sort nearest first, so -1 comes
    // before -10.
    if (daysA != daysB) return if (negA) {
        if (daysA > daysB) -1 else 1
    } else if (daysA < daysB) {
        -1
    } else {
        1
    }
    // Equal days fall back to the creation key and then the id; equal values for all of them give
    // 0.
    if (createdA != createdB) return if (createdA < createdB) -1 else 1
    if (idA != idB) return if (idA < idB) -1 else 1
    return 0
}
