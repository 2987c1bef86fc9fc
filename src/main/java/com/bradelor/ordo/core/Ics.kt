/*
 * Turns tasks into an iCalendar document using only top-level functions. buildCalendar writes the
 * fixed VCALENDAR header, sorts the tasks with sortTasks and asks buildVevent for one VEVENT per
 * task. While doing so it counts the tasks that produce no event and those whose repeat rule
 * yields no RRULE. buildVevent formats times with toUtcStamp or toDateStamp, text with escapeText
 * and the repeat rule with buildRrule. Every content line goes through foldLine before the lines
 * are joined with CRLF, and nothing is shared but the constants and the formatter.
 */
package com.bradelor.ordo.core

import com.bradelor.ordo.model.Task
import com.bradelor.ordo.model.sortTasks
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

// ICS（iCalendar / RFC 5545）生成。纯逻辑、无 Android 依赖，全部为顶层函数（无宿主类）。
//
// 单位：ms。折行按 UTF-8 字节（≤75 octets/行，CRLF + 续行前导空格）。

private const val PRODID = "-//Triri//Ordo//ZH-CN"
private const val UID_DOMAIN = "triri.local"
private const val FOLD_LIMIT = 75  // ≤75 octets/content line (RFC 5545)
private const val FOLD_CONT_PREFIX = " "
private const val CRLF = "\r\n"
private const val UTF8_TWO_BYTE_MIN = 0x80
private const val UTF8_THREE_BYTE_MIN = 0x800
private const val HIGH_SURROGATE_MIN = 0xD800
private const val HIGH_SURROGATE_MAX = 0xDBFF
private const val BYTE_ASCII = 1
private const val BYTE_TWO = 2
private const val BYTE_THREE = 3
private const val BYTE_SURROGATE = 4
// 到期日 / RRULE UNTIL 的上限，超出则拒绝。
private const val MAX_EVENT_MS = 253_402_300_799_999L // 9999-12-31T23:59:59.999Z
private const val MS_PER_SECOND = 1_000L
private const val MS_PER_DAY = 86_400_000L
private const val NEXT_DAY_STEP = 1L
private const val CAL_NAME = "\u5E8F Ordo" // 序 Ordo
private const val DEFAULT_INTERVAL = 1
private val BYDAY_NAMES = listOf("MO", "TU", "WE", "TH", "FR", "SA", "SU")
private val UTC_STAMP_FORMATTER: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'", Locale.US).withZone(ZoneOffset.UTC)

// RFC 5545 TEXT 值转义：反斜杠 → 分号 → 逗号 → 换行；其余控制字符替换为空格。
// 顺序很重要：先转反斜杠，否则后续注入的转义序列会被二次污染。
fun escapeText(raw: String): String {
    // Escaping backslashes first keeps the backslashes added for ';' and ',' from being doubled
    // again; for example a;b\c becomes a\;b\\c.
    var out =
        raw.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")
    // CRLF is replaced before a lone CR or LF, so one Windows line break becomes a single \n
    // escape rather than two.
    out = out.replace("\r\n", "\\n").replace("\r", "\\n").replace("\n", "\\n")
    // Tab, LF and CR lie outside this class: tab stays as it is, and LF and CR have already been
    // escaped above.
    return out.replace(Regex("[\\u0000-\\u0008\\u000B\\u000C\\u000E-\\u001F]"), " ")
}


// 按 UTF-8 字节折行到 ≤75，续行以单个空格开头。
fun foldLine(line: String): String {
    // lines collects the finished physical lines, bytes is the UTF-8 size of cur, and limit is the
    // byte budget for the line being filled. For example, 100 ASCII characters become 75
    // characters, CRLF, then a space and the remaining 25.
    val lines = mutableListOf<String>()
    var cur = StringBuilder()
    var bytes = 0
    var limit = FOLD_LIMIT
    var i = 0
    // 显式下标推进：代理对须一次读取高位代理项与下一单元，不在中间折断。
    while (i < line.length) {
        val ch = line[i]
        val b =
            when {
                // A high surrogate followed by another unit is taken as a whole pair worth four
                // UTF-8 bytes; a lone high surrogate at the end falls through to three bytes.
                ch.code in HIGH_SURROGATE_MIN..HIGH_SURROGATE_MAX && i + 1 < line.length -> BYTE_SURROGATE
                ch.code >= UTF8_THREE_BYTE_MIN -> BYTE_THREE
                ch.code >= UTF8_TWO_BYTE_MIN -> BYTE_TWO
                else -> BYTE_ASCII
            }
        // The break happens before appending, so a multibyte character or a surrogate pair never
        // splits across two lines.
        if (bytes + b > limit) {
            lines.add(cur.toString())
            cur = StringBuilder(FOLD_CONT_PREFIX)
            // A continuation line starts with its space already counted as one byte, and limit
            // drops to one less than the first line's.
            bytes = BYTE_ASCII
            limit = FOLD_LIMIT - 1
        }
        if (b == BYTE_SURROGATE) {
            cur.append(line[i]).append(line[i + 1])
            i += BYTE_TWO
        } else {
            cur.append(ch)
            i += BYTE_ASCII
        }
        bytes += b
    }
    lines.add(cur.toString())
    return lines.joinToString(CRLF)
}

private fun pad2(n: Int) = if (n < 10) "0$n" else n.toString()

private fun pad4(n: Int) = "%04d".format(Locale.US, n)

// UTC 时间戳，如 20260514T093000Z
fun toUtcStamp(ms: Long): String =
    UTC_STAMP_FORMATTER.format(Instant.ofEpochMilli(ms))

// 全天事件日期：按 App 时区取自然日。
fun toDateStamp(ms: Long): String {
    val d = Instant.ofEpochMilli(ms).atZone(Dates.zone).toLocalDate()
    return pad4(d.year) + pad2(d.monthValue) + pad2(d.dayOfMonth)
}

// repeatRule -> "RRULE:..." 整行，映射 FREQ/INTERVAL/BYDAY/UNTIL；无法映射时返回空串
fun buildRrule(ruleText: String, allDay: Boolean): String {
    // If parseRepeat returns null, the frequency code is unknown, or UNTIL lies beyond
    // MAX_EVENT_MS, the result is an empty string, which callers treat as no rule.
    val rule = parseRepeat(ruleText) ?: return ""

    val freq = when (rule.freq) {
        "y" -> "YEARLY"
        "m" -> "MONTHLY"
        "w" -> "WEEKLY"
        "d" -> "DAILY"
        else -> return ""
    }
    val parts = mutableListOf("FREQ=$freq")

    if (rule.interval > DEFAULT_INTERVAL) parts.add("INTERVAL=${rule.interval}")
    if (rule.freq == "w" && rule.byWeekday.isNotEmpty()) {
        // Weekdays are numbered 1 for Monday through 7 for Sunday, and numbers outside that range
        // are dropped from the list.
        parts.add("BYDAY=${rule.byWeekday.mapNotNull {
            BYDAY_NAMES.getOrNull(it - DEFAULT_INTERVAL)
        }.joinToString(",")}")
    }
    // An until of zero or less means the series has no end.
    if (rule.until > 0) {
        if (rule.until > MAX_EVENT_MS) return ""
        if (allDay) parts.add("UNTIL=${toDateStamp(rule.until)}")
        else parts.add("UNTIL=${toUtcStamp(Dates.startOfDay(rule.until) + MS_PER_DAY - MS_PER_SECOND)}")
    }
    return "RRULE:${parts.joinToString(";")}"
}

/**
 * Maps priorities 0 to 3 onto the iCalendar values 1, 3, 5 and 9, where 1 is highest; any other
 * value gives an empty string and no PRIORITY line.
 */
private fun priorityIcs(priority: Int): String =
    when (priority) {
        0 -> "1"
        1 -> "3"
        2 -> "5"
        3 -> "9"
        else -> ""
    }


// 单个 VEVENT（无 dueAt 或超出上限时返回空串）
fun buildVevent(task: Task, now: Long): String {
    // A task with no positive due time, or one past MAX_EVENT_MS, produces an empty string, which
    // buildCalendar counts as skipped.
    if (task.dueAt <= 0 || task.dueAt > MAX_EVENT_MS) return ""
    val lines = mutableListOf<String>()
    lines.add(foldLine("BEGIN:VEVENT"))
    // The UID depends only on the task id, so exporting the same task again gives the same UID.
    lines.add(foldLine("UID:ordo-${task.id}@$UID_DOMAIN"))
    lines.add(foldLine("DTSTAMP:${toUtcStamp(now)}"))
    if (task.isAllDay) {
        lines.add(foldLine("DTSTART;VALUE=DATE:${toDateStamp(task.dueAt)}"))
        // All-day events get an exclusive DTEND on the next day, while timed events get only a
        // DTSTART.
        lines.add(foldLine("DTEND;VALUE=DATE:${toDateStamp(Dates.addDays(task.dueAt, NEXT_DAY_STEP))}"))
    } else {
        lines.add(foldLine("DTSTART:${toUtcStamp(task.dueAt)}"))
    }
    lines.add(foldLine("SUMMARY:${escapeText(task.title)}"))
    if (task.note.isNotEmpty()) lines.add(foldLine("DESCRIPTION:${escapeText(task.note)}"))
    val pri = priorityIcs(task.priority)
    if (pri.isNotEmpty()) lines.add(foldLine("PRIORITY:$pri"))
    if (task.done) {
        lines.add(foldLine("STATUS:COMPLETED"))
        if (task.doneAt > 0) lines.add(foldLine("COMPLETED:${toUtcStamp(task.doneAt)}"))
    }
    lines.add(foldLine("LAST-MODIFIED:${toUtcStamp(task.updatedAt)}"))
    val rrule = buildRrule(task.repeatRule, task.isAllDay)
    if (rrule.isNotEmpty()) lines.add(foldLine(rrule))
    lines.add(foldLine("END:VEVENT"))
    // The trailing CRLF lets buildCalendar append events one after another with no separator.
    return lines.joinToString(CRLF) + CRLF
}

fun buildCalendar(tasks: List<Task>, now: Long): IcsResult {
    val head = mutableListOf<String>()
    head.add(foldLine("BEGIN:VCALENDAR"))
    head.add(foldLine("VERSION:2.0"))
    head.add(foldLine("PRODID:$PRODID"))
    head.add(foldLine("CALSCALE:GREGORIAN"))
    head.add(foldLine("METHOD:PUBLISH"))
    head.add(foldLine("X-WR-CALNAME:${escapeText(CAL_NAME)}"))

    val displayed = sortTasks(tasks)

    // 单次遍历：在生成每个 VEVENT 的同时累计事件数 / 跳过数 / 无效 RRULE 数。
    var events = 0
    var skipped = 0
    var badRrule = 0
    val vevents = buildString {
        for (t in displayed) {
            val vevent = buildVevent(t, now)
            if (vevent.isEmpty()) {
                skipped += 1
                continue
            }
            append(vevent)
            events += 1
            // buildRrule runs again here to count a task whose non-empty repeat rule produced no
            // RRULE line in the event just appended.
            if (t.repeatRule.isNotEmpty() && buildRrule(t.repeatRule, t.isAllDay).isEmpty()) {
                badRrule += 1
            }
        }
    }

    val foot = foldLine("END:VCALENDAR")
    // When no task can be exported, the text is just the header followed by END:VCALENDAR.
    val text = head.joinToString(CRLF) + CRLF + vevents + foot + CRLF
    return IcsResult(text = text, events = events, skipped = skipped, badRrule = badRrule)
}
