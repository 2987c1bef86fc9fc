/*
 * Reads iCalendar text into IcsEvent values and lists the start times of their recurrences. parse
 * unfolds the lines with unfoldIcsLines and splits each into name, parameters and value with
 * parsePropertyLine. It keeps the top-level properties of each VEVENT and converts them with
 * toEvent, which resolves times and zones through parseIcsTime. expand takes one event, parses its
 * RRULE with parseRrule, jumps near the window with estimateStartIndex, then walks occurrence
 * indexes through occurrenceAt and weeklyOccurrence. icsWindowStart and icsWindowEnd build a
 * window aligned to the start of a day from a given time.
 */
package com.bradelor.ordo.core

import java.time.Instant
import java.time.ZoneId
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.util.Locale

// ICS（iCalendar / RFC 5545）解析与重复事件展开。
object IcsParser {
    // 解析 VEVENT 列表。嵌套子组件（如 VALARM）内的属性不会覆盖 VEVENT 自身的属性；
    // 未闭合的 VEVENT（缺 END:VEVENT）整块丢弃。
    fun parse(text: String, defaultZone: ZoneId = Dates.zone): List<IcsEvent> {
        val out = ArrayList<IcsEvent>()
        var cur: MutableMap<String, IcsProp>? = null
        // depth counts the nested BEGIN blocks inside the current VEVENT; only properties at depth
        // 0 are stored.
        var depth = 0
        for (line in unfoldIcsLines(text)) {
            val prop = parsePropertyLine(line) ?: continue
            if (prop.name == "BEGIN") {
                // A BEGIN:VEVENT seen while already inside one counts as a nested block, not as a
                // new event.
                if (cur == null && prop.value.equals("VEVENT", ignoreCase = true)) {
                    cur = LinkedHashMap()
                    depth = 0
                    continue
                }
                if (cur != null) depth++
                continue
            }
            if (prop.name == "END") {
                // An END line outside any VEVENT is ignored.
                val block = cur ?: continue
                if (depth == 0 && prop.value.equals("VEVENT", ignoreCase = true)) {
                    val evt = toEvent(block, defaultZone)
                    // A VEVENT whose DTSTART is missing or cannot be parsed is dropped here.
                    if (evt != null) out.add(evt)
                    cur = null
                    continue
                }
                if (depth > 0) depth--
                continue
            }
            // A repeated property name overwrites the earlier one, so the last occurrence wins;
            // lines outside a VEVENT are ignored.
            if (cur != null && depth <= 0) cur[prop.name] = prop
        }
        return out
    }

    // 把事件展开为 fromMs ≤ t < toMs 的实例 epoch 列表（升序）；最多尝试 4000 步、最多返回 500 个实例。
    fun expand(event: IcsEvent, fromMs: Long, toMs: Long): List<Long> {
        if (toMs <= fromMs || event.startMs <= 0) return emptyList()
        val rrule = parseRrule(event)
            ?: return if (event.startMs >= fromMs && event.startMs < toMs) listOf(event.startMs) else emptyList()
        // Stepping a ZonedDateTime in the event's zone keeps the local wall-clock time across
        // daylight-saving changes.
        val start = Instant.ofEpochMilli(event.startMs).atZone(event.zone)
        val out = ArrayList<Long>()
        // 有 COUNT 时须从首个实例起计数；否则直接从 fromMs 附近的下标开始。
        var index = if (rrule.count > 0) 0 else estimateStartIndex(start, rrule, fromMs)
        var steps = 0
        var produced = 0
        while (steps < ICS_MAX_ITERATIONS) {
            steps++
            val occurrence = occurrenceAt(start, rrule, index)
            index++
            if (occurrence == null) continue
            produced++
            if (rrule.count > 0 && produced > rrule.count) break
            val ms = occurrence.toInstant().toEpochMilli()
            // Occurrences come out in ascending order here, so the first one past UNTIL, or at or
            // after toMs, ends the walk.
            if ((rrule.untilMs != 0L && ms > rrule.untilMs) || ms >= toMs) break
            if (ms < fromMs) continue
            out.add(ms)
            // ICS_MAX_ITERATIONS also ends the walk when skipped days or an early start index
            // yield nothing in range.
            if (out.size >= ICS_MAX_OCCURRENCES) break
        }
        return out
    }
}

/**
 * The window length in days, as used by icsWindowEnd.
 */
const val ICS_WINDOW_DAYS: Long = 90
const val ICS_MAX_OCCURRENCES = 500
/**
 * The upper bound on indexes tried in each expand call, whether or not they yield instances.
 */
private const val ICS_MAX_ITERATIONS = 4000
private const val DEFAULT_INTERVAL = 1
private const val NO_COUNT = 0
private const val NO_UNTIL = 0L
private const val WEEKDAY_MIN = 1
private const val WEEKDAY_MAX = 7
private const val FREQ_DAILY = "DAILY"
private const val FREQ_WEEKLY = "WEEKLY"
private const val FREQ_MONTHLY = "MONTHLY"
private const val FREQ_YEARLY = "YEARLY"
private val DATE_ONLY_RE = Regex("\\d{8}")
private val DATE_DASH_RE = Regex("\\d{4}-\\d{2}-\\d{2}")
private val DATE_TIME_RE = Regex("(\\d{4})-?(\\d{2})-?(\\d{2})T(\\d{2}):?(\\d{2})(?::?(\\d{2}))?(Z?)")
private val DATE_PARTS_RE = Regex("(\\d{4})(\\d{2})(\\d{2})")
private val DATE_DASH_PARTS_RE = Regex("(\\d{4})-(\\d{2})-(\\d{2})")
private val BYDAY_NAMES = listOf("MO", "TU", "WE", "TH", "FR", "SA", "SU")
// Joins folded continuation lines (starting with space or tab) onto the previous line.
fun unfoldIcsLines(text: String): List<String> {
// Line endings are normalized so CRLF, CR and LF all split the same way; empty lines are kept and
// later rejected by parsePropertyLine.
val normalized = text.replace("\r\n", "\n").replace('\r', '\n')
val out = ArrayList<String>()
for (line in normalized.split(*charArrayOf('\n'))) {
if (line.startsWith(" ") || line.startsWith("\t")) {
// Exactly one leading space or tab is removed from a continuation. A continuation with no previous
// line becomes a line of its own, with all leading whitespace trimmed.
if (out.isNotEmpty()) out[out.size - 1] += line.substring(1)
else out.add(line.trimStart())
} else {
out.add(line)
}
}
return out
}
internal fun parseRrule(event: IcsEvent): IcsRrule? {
// An event with no RRULE text does not repeat, so expand returns at most its start.
if (event.rrule.isEmpty()) return null
var freq = ""
var interval = DEFAULT_INTERVAL
var count = NO_COUNT
var untilMs = NO_UNTIL
val byDays = ArrayList<Int>()
for (part in event.rrule.split(*charArrayOf(';'))) {
val eq = part.indexOf('=')
// Parts with no '=' or an empty key are skipped, and unknown keys are ignored.
if (eq <= 0) continue
val key = part.substring(0, eq).trim().uppercase(Locale.US)
val value = part.substring(eq + 1).trim()
when (key) {
"FREQ" -> freq = value.uppercase(Locale.US)
"INTERVAL" -> interval = value.toIntOrNull()?.takeIf { it > 0 } ?: DEFAULT_INTERVAL
"COUNT" -> count = value.toIntOrNull()?.takeIf { it > 0 } ?: NO_COUNT
"UNTIL" -> untilMs = parseUntil(value, event) ?: NO_UNTIL
"BYDAY" -> for (tok in value.split(',')) {
// Only the last two characters name the day, so 2MO or -1FR is read as plain MO or FR. An unknown
// name gives 0 and is dropped.
val idx = BYDAY_NAMES.indexOf(tok.trim().takeLast(2).uppercase(Locale.US)) + 1
if (idx in WEEKDAY_MIN..WEEKDAY_MAX) byDays.add(idx)
}
}
}
// Any other frequency makes the whole rule unusable, and the event is then expanded as a single
// instance.
if (freq != FREQ_DAILY && freq != FREQ_WEEKLY && freq != FREQ_MONTHLY && freq != FREQ_YEARLY) return null
// For example, FREQ=weekly;BYDAY=FR,MO,MO gives WEEKLY with byDays [1, 5].
return IcsRrule(freq, interval, count, untilMs, byDays.distinct().sorted())
}
internal fun occurrenceAt(first: ZonedDateTime, rule: IcsRrule, idx: Int): ZonedDateTime? =
when (rule.freq) {
FREQ_DAILY -> first.plusDays(idx.toLong() * rule.interval)
FREQ_YEARLY -> {
val o = first.plusYears(idx.toLong() * rule.interval)
// java.time clamps a missing day to the end of the month, and the mismatch turns it into null. So
// a series starting on the 31st skips shorter months, and a yearly series on a leap day appears
// only in leap years.
if (o.monthValue == first.monthValue && o.dayOfMonth == first.dayOfMonth) o else null
}
FREQ_WEEKLY -> weeklyOccurrence(first, rule, idx)
else -> {
val o = first.plusMonths(idx.toLong() * rule.interval)
if (o.dayOfMonth == first.dayOfMonth) o else null
}
}
// Occurrences in the first week are the listed days on or after the start day; later weeks repeat every day.
private fun weeklyOccurrence(first: ZonedDateTime, rule: IcsRrule, idx: Int): ZonedDateTime {
// Without BYDAY, each index is one step of interval weeks from the first instance.
if (rule.byDays.isEmpty()) return first.plusWeeks(idx.toLong() * rule.interval)
val byDays = rule.byDays
val firstDow = first.dayOfWeek.value
val firstIdx = byDays.indexOfFirst { it >= firstDow }
// firstCount is how many listed weekdays fall on or after the start day in the first week; listed
// days before the start are not instances.
val firstCount = if (firstIdx >= 0) byDays.size - firstIdx else 0
// ISO weekday values start at 1 for Monday, so this gives the Monday of the start week at the
// start's time of day.
val monday = first.minusDays((firstDow - 1).toLong())
if (idx < firstCount) return dayOfWeekAt(monday, byDays[firstIdx + idx])
val later = idx - firstCount
// For example, a Wednesday start with byDays [1, 3, 5] and interval 1 gives firstCount 2. Indexes
// 0 and 1 are that Wednesday and Friday, index 2 is the next Monday, and index 4 is that week's
// Friday. With interval 2, the later weeks fall 2, 4 and so on weeks after the first.
val weeksLater = ((later / byDays.size) + 1).toLong() * rule.interval
return dayOfWeekAt(monday.plusWeeks(weeksLater), byDays[later % byDays.size])
}
private fun dayOfWeekAt(weekStart: ZonedDateTime, dow: Int): ZonedDateTime =
weekStart.plusDays((dow - 1).toLong())
// Rough occurrence index near fromMs, kept slightly low so no occurrence is skipped.
internal fun estimateStartIndex(first: ZonedDateTime, rule: IcsRrule, fromMs: Long): Int {
// A window that starts at or before the first instance begins at index 0.
if (fromMs <= first.toInstant().toEpochMilli()) return 0
val from = Instant.ofEpochMilli(fromMs).atZone(first.zone)
val units = when (rule.freq) {
FREQ_YEARLY -> ChronoUnit.YEARS.between(first.toLocalDate(), from.toLocalDate()) / rule.interval
FREQ_MONTHLY -> ChronoUnit.MONTHS.between(first.toLocalDate(), from.toLocalDate()) / rule.interval
FREQ_DAILY -> ChronoUnit.DAYS.between(first.toLocalDate(), from.toLocalDate()) / rule.interval
else -> ChronoUnit.WEEKS.between(first.toLocalDate(), from.toLocalDate()) / rule.interval *
(if (rule.byDays.isEmpty()) 1 else rule.byDays.size)
}
// The estimate backs off by one index, or by two for weekly rules whose first week may hold fewer
// listed days, and is clamped at 0. For example, a daily rule starting 10 days before fromMs gives
// units 10 and index 9.
val offset = if (rule.freq == FREQ_WEEKLY) 2 else 1
return (units - offset).coerceAtLeast(0).toInt()
}
internal fun parsePropertyLine(line: String): IcsProp? {
if (line.isEmpty()) return null
var nameEnd = -1
for (i in line.indices) {
val ch = line[i]
if (ch == ':' || ch == ';') {
nameEnd = i
break
}
}
// A line that starts with ':' or ';', or contains neither, is not a property.
if (nameEnd <= 0) return null
val name = line.substring(0, nameEnd).trim().uppercase(Locale.US)
var valueStart = -1
var inQuotes = false
// Scanning from nameEnd skips colons inside double-quoted parameter values, so TZID="a:b" does not
// cut the value short.
for (i in nameEnd until line.length) {
val ch = line[i]
if (ch == '"') inQuotes = !inQuotes
else if (ch == ':' && !inQuotes) {
valueStart = i
break
}
}
if (valueStart < 0) return null
// When parameters exist, their text still begins with ';', which yields an empty first piece that
// parseParams skips. For example, DTSTART;TZID=Europe/Paris:<time> gives name DTSTART, params
// {TZID=Europe/Paris} and the time as the value.
val params = parseParams(line.substring(nameEnd, valueStart))
// The value is everything after that colon, left unchanged, so it may itself contain colons.
return IcsProp(name, params, line.substring(valueStart + 1))
}
private fun parseParams(text: String): Map<String, String> {
if (text.isEmpty()) return emptyMap()
val out = HashMap<String, String>()
for (piece in splitUnquoted(text, ';')) {
val eq = piece.indexOf('=')
if (eq <= 0) continue
// Names are upper-cased, and values are unquoted and then unescaped; a repeated name keeps its
// last value.
out[piece.substring(0, eq).trim().uppercase(Locale.US)] =
unescapeIcsText(unquote(piece.substring(eq + 1).trim()))
}
return out
}
private fun splitUnquoted(text: String, sep: Char): List<String> {
val out = ArrayList<String>()
val cur = StringBuilder()
var inQuotes = false
for (ch in text) {
// Quote characters stay inside the pieces, only separators outside quotes split the text, and at
// least one piece, possibly empty, is always returned.
if (ch == '"') inQuotes = !inQuotes
if (ch == sep && !inQuotes) {
out.add(cur.toString())
cur.setLength(0)
} else cur.append(ch)
}
out.add(cur.toString())
return out
}
private fun unquote(text: String): String =
if (text.length >= 2 && text.startsWith("\"") && text.endsWith("\"")) text.substring(1, text.length - 1)
else text
fun unescapeIcsText(raw: String): String {
if (!raw.contains('\\')) return raw
val sb = StringBuilder(raw.length)
var i = 0
while (i < raw.length) {
val c = raw[i]
// A backslash with a character after it is dropped and the character kept, except n or N, which
// become a newline; a lone trailing backslash is kept.
if (c == '\\' && i + 1 < raw.length) {
when (val n = raw[i + 1]) {
'n', 'N' -> sb.append('\n')
else -> sb.append(n)
}
i += 2
} else {
sb.append(c)
i++
}
}
return sb.toString()
}
internal fun toEvent(props: Map<String, IcsProp>, defaultZone: ZoneId): IcsEvent? {
val dtstart = props["DTSTART"]
// Without a parseable DTSTART there is no event, while a missing or bad DTEND only leaves endMs at
// 0.
val startTime = dtstart?.let { parseIcsTime(it, defaultZone) } ?: return null
val dtend = props["DTEND"]?.let { parseIcsTime(it, defaultZone) }
return IcsEvent(
uid = props["UID"]?.value?.trim().orEmpty(),
summary = props["SUMMARY"]?.let { unescapeIcsText(it.value).trim() }.orEmpty(),
description = props["DESCRIPTION"]?.let { unescapeIcsText(it.value).trim() }.orEmpty(),
startMs = startTime.ms,
allDay = startTime.allDay,
endMs = dtend?.ms ?: 0L,
rrule = props["RRULE"]?.value?.trim().orEmpty(),
zone = startTime.zone,
)
}
private fun parseIcsTime(prop: IcsProp, defaultZone: ZoneId): IcsTime? {
val raw = prop.value.trim()
if (raw.isEmpty()) return null
// VALUE=DATE, or a bare compact or dashed date, gives an all-day time at midnight in defaultZone,
// whatever TZID says.
if (prop.params["VALUE"].equals("DATE", ignoreCase = true) ||
DATE_ONLY_RE.matches(raw) || DATE_DASH_RE.matches(raw)) {
val date = parseDate(raw) ?: return null
return IcsTime(date.atStartOfDay(defaultZone).toInstant().toEpochMilli(), true, defaultZone)
}
val m = DATE_TIME_RE.matchEntire(raw) ?: return null
val year = m.groupValues[1].toIntOrNull() ?: return null
val month = m.groupValues[2].toIntOrNull() ?: return null
val day = m.groupValues[3].toIntOrNull() ?: return null
val hour = m.groupValues[4].toIntOrNull() ?: return null
val minute = m.groupValues[5].toIntOrNull() ?: return null
// Seconds are optional, and a missing group gives an empty string and therefore 0.
val second = m.groupValues[6].toIntOrNull() ?: 0
// A trailing Z means UTC; otherwise TZID decides, falling back to defaultZone when it is absent or
// unknown to ZoneId.of.
val zone = resolveZone(prop, m.groupValues[7] == "Z", defaultZone) ?: return null
val ms = try {
LocalDate.of(year, month, day).atTime(hour, minute, second)
.atZone(zone).toInstant().toEpochMilli()
} catch (_: RuntimeException) {
return null
}
return IcsTime(ms, false, zone)
}
private fun resolveZone(prop: IcsProp, utc: Boolean, defaultZone: ZoneId): ZoneId? {
if (utc) return ZoneOffset.UTC
val tzid = prop.params["TZID"]
if (tzid.isNullOrEmpty()) return defaultZone
return try {
ZoneId.of(tzid)
} catch (_: RuntimeException) {
defaultZone
}
}
private fun parseDate(raw: String): LocalDate? {
// Accepts either yyyyMMdd or yyyy-MM-dd.
val m = DATE_PARTS_RE.matchEntire(raw) ?: DATE_DASH_PARTS_RE.matchEntire(raw) ?: return null
val year = m.groupValues[1].toIntOrNull() ?: return null
val month = m.groupValues[2].toIntOrNull() ?: return null
val day = m.groupValues[3].toIntOrNull() ?: return null
return try {
LocalDate.of(year, month, day)
} catch (_: RuntimeException) {
null
}
}
private fun parseUntil(raw: String, event: IcsEvent): Long? {
val value = raw.trim()
if (value.isEmpty()) return null
if (DATE_ONLY_RE.matches(value) || DATE_DASH_RE.matches(value)) {
val date = parseDate(value) ?: return null
// A date-only UNTIL covers that whole day in the event's zone and becomes one millisecond before
// the following midnight.
return date.plusDays(1).atStartOfDay(event.zone).toInstant().toEpochMilli() - 1L
}
var text = value
// The Z is stripped here and applied below as UTC.
val utc = text.endsWith("Z")
if (utc) text = text.substring(0, text.length - 1)
val m = DATE_TIME_RE.matchEntire(text) ?: return null
val year = m.groupValues[1].toIntOrNull() ?: return null
val month = m.groupValues[2].toIntOrNull() ?: return null
val day = m.groupValues[3].toIntOrNull() ?: return null
val hour = m.groupValues[4].toIntOrNull() ?: return null
val minute = m.groupValues[5].toIntOrNull() ?: return null
val second = m.groupValues[6].toIntOrNull() ?: 0
val zone = if (utc) ZoneOffset.UTC else event.zone
return try {
LocalDate.of(year, month, day).atTime(hour, minute, second)
.atZone(zone).toInstant().toEpochMilli()
} catch (_: RuntimeException) {
null
}
}
fun icsWindowStart(now: Long): Long = Dates.startOfDay(now)
/**
 * The end is ICS_WINDOW_DAYS + 1 days past today's start by Dates.addDays, one more than the
 * window length, so the current day is included.
 */
fun icsWindowEnd(now: Long): Long = Dates.addDays(Dates.startOfDay(now), ICS_WINDOW_DAYS + 1)
