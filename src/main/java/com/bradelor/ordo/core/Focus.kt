/*
 * Provides focus-block levels and thresholds, white-noise preference handling, and per-day focus
 * statistics. Noise preferences are read from stored JSON through MiniJson. Any bad input falls
 * back to defaults. They are written back as hand-built JSON after the same type check and volume
 * clamp, so a parse then serialize round trip normalizes the data. For statistics,
 * countedSessionRows keeps only completed records with minutes. focusStats then places those rows
 * into one slot per day of the range span, and focusBlockLevel grades each day's minutes.
 */
package com.bradelor.ordo.core

import kotlin.math.floor

const val FOCUS_BLOCK_NONE = 0
const val FOCUS_BLOCK_LOW = 1
const val FOCUS_BLOCK_MID = 2
const val FOCUS_BLOCK_HIGH = 3

const val FOCUS_LEVEL_MID_MINUTES = 45
const val FOCUS_LEVEL_LOW_MINUTES = 15

const val FOCUS_COUNTED_HINT = "只统计完整跑完的专注，中途放弃的不计入次数与分钟"

// 白噪音偏好 NoisePrefs —— 默认关闭
const val NOISE_OFF = "off"
const val NOISE_WHITE = "white"
const val NOISE_PINK = "pink"
const val NOISE_BROWN = "brown"

val NOISE_TYPES = listOf(NOISE_OFF, NOISE_WHITE, NOISE_PINK, NOISE_BROWN)

const val NOISE_DEFAULT_TYPE = "off"
const val NOISE_DEFAULT_VOLUME = 0.5
const val NOISE_VOLUME_MIN = 0.0
const val NOISE_VOLUME_MAX = 1.0

const val NOISE_KEY = "ordo.focus.noise"

fun isValidNoiseType(type: String): Boolean = type in NOISE_TYPES

fun noiseLabel(type: String): String = when (type) {
    NOISE_WHITE -> "白噪音"
    NOISE_PINK -> "粉噪音"
    NOISE_BROWN -> "棕噪音"
    else -> "关闭"
}

// 把音量钳到 0~1
fun clampVolume(volume: Double): Double {
    // A non-finite volume becomes the default instead of being clamped, so +Infinity gives 0.5
    // rather than 1.0.
    if (volume.isNaN() || volume.isInfinite()) return NOISE_DEFAULT_VOLUME
    return when {
        volume < NOISE_VOLUME_MIN -> NOISE_VOLUME_MIN
        volume > NOISE_VOLUME_MAX -> NOISE_VOLUME_MAX
        else -> volume
    }
}

// 取存下的白噪音偏好，坏数据（null / 空 / 非对象）→ 默认值；type 非法 → off，缺 volume → 0.5
fun parseNoisePrefs(raw: String?): NoisePrefs {
    if (raw.isNullOrEmpty()) return NoisePrefs()
    // runCatching turns both a parse failure and a non-object value into default preferences.
    val obj = runCatching { MiniJson.asObject(MiniJson.parse(raw)) }.getOrNull() ?: return NoisePrefs()
    // An unknown type such as "rain" falls back to off, not to the stored value.
    val type = MiniJson.textOf(obj["type"])?.takeIf { isValidNoiseType(it) } ?: NOISE_OFF
    // An out-of-range volume is clamped, so 1.7 becomes 1.0. A missing or non-numeric volume gives
    // 0.5.
    val volume = MiniJson.doubleOf(obj["volume"])?.let { clampVolume(it) } ?: NOISE_DEFAULT_VOLUME
    return NoisePrefs(type = type, volume = volume)
}

// 序列化为 {"type":...,"volume":...}；type 非法→落 off，volume 钳 0~1
fun serializeNoisePrefs(prefs: NoisePrefs): String {
    val type = if (isValidNoiseType(prefs.type)) prefs.type else NOISE_OFF
    // Only the four known type strings can reach the output, so the type is inserted without
    // escaping. volumeText writes 1.0 as "1" and 0.5 as "0.5".
    return "{\"type\":\"$type\",\"volume\":${volumeText(clampVolume(prefs.volume))}}"
}

// 音量按手写 JSON 以合法数字输出（整数不带 .0）
private fun volumeText(volume: Double): String =
    if (volume == floor(volume) && !volume.isInfinite()) volume.toLong().toString() else volume.toString()

// 给一组专注记录/会话做范围统计 → 每天一格
fun focusStats(sessions: List<FocusSessionRow>, range: StatsRange, now: Long): FocusStats {
    val span = statsRangeSpan(range, now)
    val rangeStart = span.start
    val rangeEnd = span.end
    val days = span.days

    val dayStarts = ArrayList<Long>(days)
    val sessionCounts = IntArray(days)
    val dayMinutes = IntArray(days)
    // Each slot's key is rangeStart shifted by i days. Sessions are matched against these keys.
    for (i in 0 until days) dayStarts.add(Dates.addDays(rangeStart, i.toLong()))

    var totalSessions = 0
    var totalMinutes = 0
    for (session in sessions) {
        // The range is half-open: a session starting exactly at rangeEnd is excluded.
        if (session.startedAt < rangeStart || session.startedAt >= rangeEnd) continue
        // Matching uses the session's start of day, so the slot keys must also be day starts. The
        // linear search runs once per session.
        val idx = dayStarts.indexOf(Dates.startOfDay(session.startedAt))
        // A session whose day start matches no slot is dropped from both the day counts and the
        // totals.
        if (idx < 0) continue
        sessionCounts[idx] += 1
        dayMinutes[idx] += session.minutes
        totalSessions += 1
        totalMinutes += session.minutes
    }

    // Days with no sessions still get a slot, with zero counts and level NONE.
    val daysResult = List(days) { i ->
        FocusDayStat(dayStarts[i], sessionCounts[i], dayMinutes[i], focusBlockLevel(dayMinutes[i]))
    }
    return FocusStats(range, rangeStart, rangeEnd, days, totalSessions, totalMinutes, daysResult)
}

// 只统计完整跑完的专注
fun isCountedSession(record: FocusRecord): Boolean = record.completed && record.minutes > 0

// FocusRecord 列表转统计行 —— 只含完整跑完的
fun countedSessionRows(records: List<FocusRecord>): List<FocusSessionRow> =
    records.filter { isCountedSession(it) }.map { FocusSessionRow(it.startAt, it.minutes) }

// 当天累计分钟 → 0 无 / 1 <15 / 2 15~45 / 3 >=45
fun focusBlockLevel(minutes: Int): Int = when {
    // Worked values: 0 gives NONE, 14 gives LOW, 15 and 44 give MID, and 45 gives HIGH.
    minutes <= 0 -> FOCUS_BLOCK_NONE
    minutes < FOCUS_LEVEL_LOW_MINUTES -> FOCUS_BLOCK_LOW
    minutes < FOCUS_LEVEL_MID_MINUTES -> FOCUS_BLOCK_MID
    else -> FOCUS_BLOCK_HIGH
}

// 专注等级的人话标签
fun focusBlockLabel(level: Int): String = when (level) {
    FOCUS_BLOCK_LOW -> "<15 分钟"
    FOCUS_BLOCK_MID -> "15~45 分钟"
    FOCUS_BLOCK_HIGH -> "45 分钟以上"
    else -> "无专注"
}
