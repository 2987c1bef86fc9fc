package com.bradelor.ordo.core

import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.abs

/**
 * Chinese lunar↔solar conversion over an installed lunar table.
 *
 * When no table is installed every conversion returns null.
 */
object Lunar {
    const val MIN_YEAR = 1900
    const val MAX_YEAR = 2100
    const val ASSET_NAME = "lunar-table.json"

    /**
     * Volatile so that a table set by install or uninstall is seen by other threads. Readers copy
     * it to a local once.
     */
    @Volatile
    private var table: LunarTable? = null

    /** Installs/refreshes the table from the asset's JSON text. */
    fun install(json: String) { table = parseLunarTable(json) }

    fun isInstalled(): Boolean = table != null

    /** Drops the installed table. */
    fun uninstall() { table = null }

    /** Solar → lunar. Returns null when outside range, not a real date, or no table installed. */
    fun solarToLunar(y: Int, m: Int, d: Int): LunarDate? {
        // Read once, so a concurrent uninstall cannot null the table partway through a conversion.
        val t = table ?: return null
        // LocalDate.of throws on impossible dates such as February 30; that case becomes null
        // here.
        val date = runCatching { LocalDate.of(y, m, d) }.getOrNull() ?: return null
        val row = t.rowAt(date) ?: return null
        // Days since 正月初一, walked through the month lengths in order. For example, 35 with a first
        // month of 30 days gives the second month, day 6.
        var dayOfYear = ChronoUnit.DAYS.between(row.newYear(), date).toInt()
        if (dayOfYear < 0) return null
        for (i in row.months.indices) {
            val len = row.days[i]
            if (dayOfYear < len) return LunarDate(row.y, row.months[i], dayOfYear + 1)
            dayOfYear -= len
        }
        // The date lies past the row's last listed month.
        return null
    }

    fun solarToLunar(date: LocalDate): LunarDate? =
        solarToLunar(date.year, date.monthValue, date.dayOfMonth)

    /** Lunar → solar. Negative [month] means a leap month; [leap]=true asks for the leap month too.
     *  Returns null when outside range / the lunar date does not exist / no table. */
    fun lunarToSolar(y: Int, month: Int, day: Int, leap: Boolean = false): SolarDate? {
        val t = table ?: return null
        val row = t.row(y) ?: return null
        val asLeap = leap || month < 0
        val key = if (asLeap) -abs(month) else month
        // abs lets a negative leap key such as -4 pass the range check.
        if (abs(month) !in 1..12) return null
        // Exact match first; if user asked leap but year has the normal month, fell back.
        var exactIdx = row.months.indexOf(key)
        var fellBack = false
        if (exactIdx < 0) {
            if (!asLeap) return null
            val alt = row.months.indexOf(abs(month))
            if (alt < 0) return null
            exactIdx = alt
            fellBack = true
        }
        val monthDays = row.days[exactIdx]
        // A day below 1 becomes 1, and a day over the length becomes the last day. For example,
        // day 30 in a 29-day month gives 29.
        val clampedDay = maxOf(1, day).coerceAtMost(monthDays) // clamp into the month
        var dayOfYear = clampedDay - 1
        for (i in 0 until exactIdx) dayOfYear += row.days[i]
        val date: LocalDate = row.newYear().plusDays(dayOfYear.toLong())
        return SolarDate(date.year, date.monthValue, date.dayOfMonth, fellBack = fellBack)
    }

    /** Solar term a given date starts, or null. */
    fun jieqiOf(y: Int, m: Int, d: Int): String? {
        val termsY = table?.termsOf(y) ?: return null
        // Terms are keyed as month*100+day, so March 20 is 320.
        val key = m * 100 + d
        val i = termsY.indexOf(key)
        // indexOf gives -1 when no term starts on this date.
        return if (i in JIEQI_NAMES.indices) JIEQI_NAMES[i] else null
    }

    /**
     * Next solar date `>= fromDate` for a yearly lunar anniversary. Scans five lunar years starting
     * with the one containing [fromDate]. Returns null when no table is installed, [month] is not
     * in 1..12 or [day] is not in 1..30.
     */
    fun nextLunarOccurrence(month: Int, day: Int, leap: Boolean, fromDate: LocalDate): LunarOccurrence? {
        if (table == null) return null
        if (month !in 1..12 || day !in 1..30) return null
        // Starting from the lunar year catches dates before 正月初一 that still belong to the previous
        // lunar year. Outside the table, the solar year is used.
        val startY = solarToLunar(fromDate.year, fromDate.monthValue, fromDate.dayOfMonth)?.y ?: fromDate.year
        for (y in startY until startY + 5) {
            val s = lunarToSolar(y, month, day, leap) ?: continue
            // Same-day occurrences are kept; only earlier ones are skipped.
            if (s.toLocalDate().isBefore(fromDate)) continue
            // Back-derive the resolved lunar (handle leap fallback / day clamp).
            val resolved = solarToLunar(s.y, s.m, s.d) ?: continue
            return LunarOccurrence(
                solar = s,
                lunar = resolved,
                fellBack = s.fellBack,
                clamped = resolved.d != day,
            )
        }
        return null
    }

    /** Convenience: same as the LocalDate overload, with [fromTs] taken as a date in the app zone. */
    fun nextLunarOccurrence(month: Int, day: Int, leap: Boolean, fromTs: Long): LunarOccurrence? {
        val from: LocalDate = Instant.ofEpochMilli(fromTs).atZone(Dates.zone).toLocalDate()
        return nextLunarOccurrence(month, day, leap, from)
    }
}

/** The 24 solar terms, indexed like the entries of a year's term row. */
val JIEQI_NAMES = listOf(
    "冬至", "小寒", "大寒", "立春", "雨水", "惊蛰", "春分", "清明", "谷雨", "立夏", "小满", "芒种",
    "夏至", "小暑", "大暑", "立秋", "处暑", "白露", "秋分", "寒露", "霜降", "立冬", "小雪", "大雪",
)

/** Plain label such as "农历4月28日" or "农历4月28日（闰）". */
fun lunarLabel(month: Int, day: Int, leap: Boolean): String =
    "农历${month}月${day}日" + if (leap) "（闰）" else ""

/**
 * Throws IllegalArgumentException on a malformed shape. Term entries that are not arrays are
 * skipped, and a repeated y overwrites the earlier row.
 */
private fun parseLunarTable(json: String): LunarTable {
    val root = MiniJson.asObject(MiniJson.parse(json))
        ?: throw IllegalArgumentException("lunar-table: root must be object")
    val yearsRaw = MiniJson.asList(root["years"]) ?: throw IllegalArgumentException("lunar-table: years missing")
    val years = LinkedHashMap<Int, LunarYear>(yearsRaw.size)
    for (yr in yearsRaw) {
        val o = MiniJson.asObject(yr) ?: throw IllegalArgumentException("lunar-table: year row must be object")
        val y = MiniJson.intOf(o["y"]) ?: throw IllegalArgumentException("lunar-table: year row without y")
        val ny = MiniJson.asList(o["ny"]) ?: throw IllegalArgumentException("lunar-table: year $y without ny")
        // ny is the solar [month, day] of 正月初一 in year y.
        if (ny.size != 2) throw IllegalArgumentException("lunar-table: year $y ny must have 2 items")
        val nyM = MiniJson.intOf(ny[0]) ?: throw IllegalArgumentException("lunar-table: year $y bad ny month")
        val nyD = MiniJson.intOf(ny[1]) ?: throw IllegalArgumentException("lunar-table: year $y bad ny day")
        val months = readIntArray(o["m"], "m", y)
        val days = readIntArray(o["d"], "d", y)
        // m and d are parallel, so months[i] lasts days[i] days. The conversions rely on equal
        // lengths.
        if (months.size != days.size || months.isEmpty()) {
            throw IllegalArgumentException("lunar-table: year $y m/d length mismatch")
        }
        years[y] = LunarYear(y, nyM, nyD, months, days)
    }
    val termsRaw = MiniJson.asObject(root["terms"]) ?: throw IllegalArgumentException("lunar-table: terms missing")
    val terms = LinkedHashMap<Int, IntArray>(termsRaw.size)
    for ((k, v) in termsRaw) {
        val arr = MiniJson.asList(v) ?: continue
        val out = IntArray(arr.size) { i ->
            MiniJson.intOf(arr[i]) ?: throw IllegalArgumentException("lunar-table: term $k[$i] not a number")
        }
        terms[k.toIntOrNull() ?: throw IllegalArgumentException("lunar-table: term key $k not a year")] = out
    }
    // An empty years list is rejected even when terms parse.
    if (years.isEmpty()) throw IllegalArgumentException("lunar-table: no years parsed")
    return LunarTable(years, terms)
}

private fun readIntArray(raw: Any?, field: String, y: Int): IntArray {
    val l = MiniJson.asList(raw) ?: throw IllegalArgumentException("lunar-table: year $y $field must be array")
    return IntArray(l.size) { i ->
        MiniJson.intOf(l[i]) ?: throw IllegalArgumentException("lunar-table: year $y $field[$i] not a number")
    }
}

/** Left-pads [n] with a zero to two digits. */
internal fun zero2(n: Int): String = if (n < 10) "0$n" else n.toString()

/** Left-pads [n] with zeros to four digits. */
internal fun zero4(n: Int): String {
    val s = n.toString()
    return if (s.length < 4) "0".repeat(4 - s.length) + s else s
}
