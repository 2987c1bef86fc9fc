/*
 * Plans and reads time blocks: tasks whose positive startAt comes before dueAt, shown on a 24-row
 * daily timeline. planTimeblockDrop clamps a dropped hour and duration, builds the range and
 * checks it against ranges from timeblockRangesOf, while planQuickAddBlock builds quick-add
 * blocks. The timeline splits a day's tasks into hour slots and an unscheduled list, and
 * timelineOverlapIds marks blocks that collide.
 */
package com.bradelor.ordo.core

import com.bradelor.ordo.model.Task
import kotlin.math.floor

const val TIMEBLOCK_KEY = "ordo.timeblock.minutes"

/**
 * These are the only durations clampTimeblockMinutes keeps; any other value, such as 45, becomes
 * the 60-minute default.
 */
val TIMEBLOCK_ALLOWED_MINUTES = listOf(30, 60, 90, 120)

const val TIMEBLOCK_DEFAULT_MINUTES = 60

const val TIMEBLOCK_LABEL = "时间段"

const val TIMEBLOCK_SUB = "拖进今日时间线的小时格时，默认排多久"

const val TIMEBLOCK_MINUTE_MS: Long = 60_000L

const val TB_REJECT_NONE = ""

const val TB_REJECT_DONE = "done"

const val TB_REJECT_REPEAT = "repeat"

const val TB_DONE_HINT = "已完成任务请先取消完成再排时间段"

const val TB_REPEAT_HINT = "重复任务请按系列修改"

const val TIMELINE_ROW_COUNT = 24

const val TIMELINE_SCROLL_HOUR = 8

const val TIMELINE_START_HOUR = 0

const val TIMEBLOCK_HOUR_MIN = 0

const val TIMEBLOCK_HOUR_MAX = 23

const val TIMELINE_EMPTY = "今天还没有排时间段，长按任务拖进小时格"

const val TIMELINE_TITLE = "今日时间线"

const val TIMELINE_UNSCHED_LABEL = "待排"

fun timeblockMinutesLabel(minutes: Int): String = "${clampTimeblockMinutes(minutes)} 分钟"

fun planQuickAddBlock(dueAt: Long, isAllDay: Boolean, minutes: Int): QuickAddBlock {
    // All-day or undated tasks get startAt 0, so timeblockRangeOf never treats them as a block.
    if (isAllDay || dueAt <= 0) {
        return QuickAddBlock(startAt = 0L, dueAt = dueAt, isAllDay = isAllDay)
    }
    // Example: dueAt T with 90 minutes gives the block from T to T + 5,400,000.
    val m = clampTimeblockMinutes(minutes)
    return QuickAddBlock(
        startAt = dueAt,
        dueAt = dueAt + m * TIMEBLOCK_MINUTE_MS,
        isAllDay = false,
    )
}

fun timeblockMinutes(raw: String?): Int {
    if (raw == null) return TIMEBLOCK_DEFAULT_MINUTES
    // Leading digits are enough, so " 90abc" gives 90; text with no digits, or digits too large
    // for Int, falls back to 60.
    val n = parseIntPrefix(raw) ?: return TIMEBLOCK_DEFAULT_MINUTES
    return clampTimeblockMinutes(n)
}

fun clampTimeblockMinutes(minutes: Int): Int =
    if (minutes in TIMEBLOCK_ALLOWED_MINUTES) minutes else TIMEBLOCK_DEFAULT_MINUTES

/**
 * A range counts only with a positive start and a strictly later end; zero-length or reversed
 * ranges overlap nothing.
 */
fun isTimeblockRange(range: TimeblockRange): Boolean =
    range.startAt > 0 && range.dueAt > range.startAt

fun overlapsRange(startAt: Long, dueAt: Long, range: TimeblockRange): Boolean {
    if (!isTimeblockRange(range)) return false
    // The ranges are half-open: 9:00–10:00 and 10:00–11:00 share an edge but do not overlap.
    return startAt < range.dueAt && dueAt > range.startAt
}

fun overlapsAny(startAt: Long, dueAt: Long, existing: List<TimeblockRange>): Boolean =
    existing.any { overlapsRange(startAt, dueAt, it) }

fun timeblockRangeOf(task: Task): TimeblockRange? =
    if (task.startAt > 0 && task.dueAt > task.startAt) TimeblockRange(task.startAt, task.dueAt) else null

fun timeblockRangesOf(tasks: List<Task>): List<TimeblockRange> =
    tasks.mapNotNull { timeblockRangeOf(it) }

fun planTimeblockDrop(
    dayTs: Long,
    hour: Int,
    minutes: Int,
    existing: List<TimeblockRange>,
): TimeblockPlan {
    val day = Dates.startOfDay(dayTs)
    // Hour is clamped to 0..23 and minutes to the allowed list, so hour 25 with 45 minutes plans
    // 23:00 for 60 minutes.
    val h = clampTimeblockHour(hour)
    val m = clampTimeblockMinutes(minutes)
    val startAt = Dates.dayAt(day, h, 0)
    val dueAt = startAt + m * TIMEBLOCK_MINUTE_MS
    return TimeblockPlan(
        startAt = startAt,
        dueAt = dueAt,
        hour = h,
        minutes = m,
        overlaps = overlapsAny(startAt, dueAt, existing),
    )
}

fun timeblockRejectReason(done: Boolean, repeatRule: String): String = when {
    // Done is checked first, so a finished repeating task reports done.
    done -> TB_REJECT_DONE
    repeatRule != "" -> TB_REJECT_REPEAT
    else -> TB_REJECT_NONE
}

fun timeblockRejectText(reason: String): String = when (reason) {
    TB_REJECT_DONE -> TB_DONE_HINT
    TB_REJECT_REPEAT -> TB_REPEAT_HINT
    else -> ""
}

fun timeblockHourLabel(hour: Int): String {
    val h = clampTimeblockHour(hour)
    // Single digits are zero-padded, so 7 gives "07:00"; out-of-range hours are clamped first.
    return (if (h < 10) "0" else "") + h.toString() + ":00"
}

fun timelineDropText(plan: TimeblockPlan): String =
    "已排入 ${Dates.formatTime(plan.startAt)}–${Dates.formatTime(plan.dueAt)}"

fun timelineDropOverlapText(plan: TimeblockPlan): String =
    timelineDropText(plan) + " · 与已有安排重叠"

fun timelineSlots(tasks: List<Task>, day: Long): List<List<Task>> {
    val slots = MutableList(TIMELINE_ROW_COUNT) { mutableListOf<Task>() }
    for (task in tasks) {
        if (!isTimelineBlock(task, day)) continue
        // Row comes from the start's minute of day, e.g. 570 / 60 = 9, clamped so the index stays
        // in the 24 slots.
        val hour = clampTimeblockHour(Dates.minuteOfDay(task.startAt) / 60)
        slots[hour].add(task)
    }
    return slots
}

fun timelineUnscheduled(tasks: List<Task>, day: Long): List<Task> {
    val start = Dates.startOfDay(day)
    return tasks.filter { task ->
        if (isTimelineBlock(task, day)) return@filter false
        // A task lands here when its due or start time falls on the day but it is not a block
        // starting that day, e.g. a task with only a due time.
        val dueHit = task.dueAt > 0 && Dates.sameDay(task.dueAt, start)
        val startHit = task.startAt > 0 && Dates.sameDay(task.startAt, start)
        dueHit || startHit
    }
}

fun isTimelineBlock(task: Task, day: Long): Boolean =
    task.startAt > 0 && task.dueAt > task.startAt && Dates.sameDay(task.startAt, Dates.startOfDay(day))

fun timelineHourAt(contentY: Double, rowHeight: Double): Int {
    if (rowHeight <= 0 || contentY < 0) return -1
    // Example: y 130 with rows of 48 floors to row 2; -1 means outside the 24 rows or a
    // non-positive row height.
    val index = floor(contentY / rowHeight).toInt()
    return if (index in 0 until TIMELINE_ROW_COUNT) index else -1
}

fun timelineOverlapIds(tasks: List<Task>): Set<Long> {
    // The lists run in parallel, so ranges[k] belongs to owners[k]; tasks without a valid block
    // are skipped.
    val ranges = ArrayList<TimeblockRange>(tasks.size)
    val owners = ArrayList<Long>(tasks.size)
    for (task in tasks) {
        timeblockRangeOf(task)?.let {
            ranges.add(it)
            owners.add(task.id)
        }
    }
    val overlapped = HashSet<Long>()
    val size = ranges.size
    // Each pair is compared once, and both tasks of an overlapping pair are recorded.
    for (i in 0 until size) {
        for (j in i + 1 until size) {
            if (overlapsRange(ranges[i].startAt, ranges[i].dueAt, ranges[j])) {
                overlapped.add(owners[i])
                overlapped.add(owners[j])
            }
        }
    }
    return overlapped
}

private fun parseIntPrefix(raw: String): Int? {
    val match = Regex("^[+-]?\\d+").find(raw.trim()) ?: return null
    return match.value.toIntOrNull()
}

fun clampTimeblockHour(hour: Int): Int = when {
    hour < TIMEBLOCK_HOUR_MIN -> TIMEBLOCK_HOUR_MIN
    hour > TIMEBLOCK_HOUR_MAX -> TIMEBLOCK_HOUR_MAX
    else -> hour
}
