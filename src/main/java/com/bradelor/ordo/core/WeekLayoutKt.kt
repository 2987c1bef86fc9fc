@file:JvmName("WeekLayoutKt")

package com.bradelor.ordo.core

import com.bradelor.ordo.model.Task

// Pure week-view logic: slot binning, top stacking, overflow folding, hit-testing and drop resolution.

private const val SLOTS_PER_DAY = 36               // 30-min slots from WEEK_START_HOUR (06:00) to WEEK_END_HOUR (24:00)
/**
 * Must divide 60. SLOTS_PER_DAY depends on it: (24 − 6) × 60 / 30 = 36.
 */
private const val SLOT_MINUTES = 30

// ─── geometry defaults ──────────────────
const val WEEK_DAY_COUNT = 7
const val WEEK_START_HOUR = 6               // 06:00 top
const val WEEK_END_HOUR = 24                // 24:00 bottom
const val WEEK_HOUR_HEIGHT = 56.0           // hour row height
const val WEEK_CHIP_HEIGHT = 22.0           // chip height
const val WEEK_STACK_STEP = 4.0             // gap between stacked chips
const val WEEK_MAX_STACK = 3
const val WEEK_WEEKHEAD_HEIGHT = 44.0       // week header height
const val WEEK_ALLDAY_HEIGHT = 44.0         // all-day row height
const val WEEK_UNSCHED_HEIGHT = 48.0        // unscheduled row height
const val WEEK_GUTTER_WIDTH = 34.0          // hour label gutter width
const val WEEK_MIN_COLUMN_WIDTH = 36.0
const val WEEK_PAGE_PADDING = 16.0          // horizontal page padding

private const val FALLBACK_WIDTH = 360.0
private const val FALLBACK_HEIGHT = 800.0

// ─── drop / hit zone constants ─────────
const val ZONE_NONE = 0
const val ZONE_GRID = 1                     // timed grid
const val ZONE_ALLDAY = 2                   // all-day row
const val ZONE_UNSCHED = 3                  // unscheduled row

private fun slotIndexOf(dueAt: Long, startHour: Int): Int {
    val m = hourOf(dueAt) * 60 + minuteOf(dueAt)
    val startMinute = startHour * 60
    // Floor, not truncation, so a time before startHour gives a negative slot. Example: 07:45 with
    // start 6 gives (465 − 360) / 30 = 3.5, which is slot 3.
    return Math.floor((m - startMinute).toDouble() / SLOT_MINUTES).toInt()
}

private fun compareForSlot(a: Task, b: Task): Int {
    if (a.dueAt != b.dueAt) return a.dueAt.compareTo(b.dueAt)
    return a.id.compareTo(b.id)  // stable tiebreaker by id
}

/**
 * Reads characters 0–1 as the hour, so Dates.formatTime must return a zero-padded 24-hour "HH:mm"
 * string; minuteOf reads characters 3–4 of the same string.
 */
private fun hourOf(ts: Long): Int = Dates.formatTime(ts).substring(0, 2).toInt()

private fun minuteOf(ts: Long): Int = Dates.formatTime(ts).substring(3, 5).toInt()

private fun clampStackTop(rawTop: Double, blockHeight: Double, geo: WeekGeo): Double {
    val maxTop = geo.contentHeight - blockHeight
    // The lower bound is applied last, so a block taller than the content height is pinned to top
    // 0 and overflows at the bottom.
    val clamped = if (rawTop > maxTop) maxTop else rawTop
    return if (clamped < 0.0) 0.0 else clamped
}

// ─── invalid-plan helper for resolveDrop ──────────────────────────────────────────────────
private fun invalidPlan(task: Task, reason: String): DropPlan = DropPlan(
    false,
    reason,
    task.dueAt,
    task.isAllDay,
    false,
    -1
)

// ─── helpers returning yyyy part as string, needed for day label comparison ───────────────
private fun yearText(ts: Long): String = Dates.formatDate(ts).substring(0, 4)

/** Week grid geometry for the given viewport; gutter, hour height and chip height depend on the width tier. */
fun buildGeo(viewportWidth: Double, viewportHeight: Double): WeekGeo {
    // reject non-positive / NaN viewport, fall back to 360×800
    val vpSafeW = if (viewportWidth > 0.0) viewportWidth else FALLBACK_WIDTH
    // NaN fails the > 0.0 test, so NaN also takes the fallback.
    val vpSafeH = if (viewportHeight > 0.0) viewportHeight else FALLBACK_HEIGHT
    // column tiers — narrow / default / large
    val (gutter, hourH, chipH) = when {
        // Widths of exactly 340 or 430 get the default tier.
        vpSafeW < TIER_NARROW_MAX -> Triple(NARROW_GUTTER, NARROW_HOUR_HEIGHT, NARROW_CHIP_HEIGHT)
        vpSafeW > TIER_LARGE_MIN  -> Triple(LARGE_GUTTER, LARGE_HOUR_HEIGHT, LARGE_CHIP_HEIGHT)
        else                      -> Triple(WEEK_GUTTER_WIDTH, WEEK_HOUR_HEIGHT, WEEK_CHIP_HEIGHT)
    }
    val gridLeft = gutter + WEEK_PAGE_PADDING
    val totalWidth = vpSafeW - WEEK_PAGE_PADDING * 2
    val rawColW = (totalWidth - gutter) / WEEK_DAY_COUNT
    // On very narrow viewports this makes 7 columns wider than the available width, so gridRight
    // can extend past the viewport.
    val colW = if (rawColW < WEEK_MIN_COLUMN_WIDTH) WEEK_MIN_COLUMN_WIDTH else rawColW  // min column width guard
    val gridRight = gridLeft + colW * WEEK_DAY_COUNT

    // zones compact · grid fills remaining height
    val gridTop = WEEK_WEEKHEAD_HEIGHT + WEEK_ALLDAY_HEIGHT
    // Example at 800 tall: 800 − 44 − 44 − 48 = 664.
    val gridHeight = Math.max(
        0.0, vpSafeH - WEEK_WEEKHEAD_HEIGHT - WEEK_ALLDAY_HEIGHT - WEEK_UNSCHED_HEIGHT
    )
    val gridBottom = gridTop + gridHeight

    // Full scrollable height. At the default tier it is (24 − 6) × 56 = 1008, independent of
    // gridHeight.
    val totalH = (WEEK_END_HOUR - WEEK_START_HOUR) * hourH

    return WeekGeo(vpSafeW, vpSafeH, gutter, colW, gridLeft, gridRight, gridTop, gridHeight, gridBottom,
        totalH, hourH, chipH, WEEK_STACK_STEP, WEEK_MAX_STACK, WEEK_START_HOUR, WEEK_END_HOUR, WEEK_DAY_COUNT)
}

// ─── week-derived coordinate math ───────────────────────────────────────────────────

/** The day starts of the week containing anchor; a non-positive anchor is treated as 0. */
fun weekDays(anchor: Long): List<Long> {
    val safeAnchor = if (anchor > 0L) anchor else 0L
    val mon = Dates.startOfWeek(safeAnchor)
    return List(WEEK_DAY_COUNT) { i -> Dates.addDays(mon, i.toLong()) }
}

/** Day index 0..6 within the week; -1 if out-of-week or invalid ts. */
fun dayIndexOf(ts: Long, weekStart: Long): Int {
    if (ts <= 0L) return -1
    // Timestamps before the week return −1 before daysBetween is called.
    if (ts < weekStart) return -1
    val diff = Dates.daysBetween(weekStart, ts)
    return if (diff >= 0 && diff < WEEK_DAY_COUNT) diff else -1
}

// ─── classification (3 buckets) ───────────────────────────────

/** All-day only when flag AND has due; else timed (dueAt>0) or unsched (dueAt<=0).
 *  Timed tasks before the grid start hour go to the unsched bucket. */
fun classify(task: Task): Int = when {
    // The all-day test comes first, so an all-day task stays all-day even when its time is before
    // 06:00.
    task.isAllDay && task.dueAt > 0L -> CLASS_ALLDAY         // all-day with a due date
    task.dueAt <= 0L -> CLASS_UNSCHED                        // no due date
    hourOf(task.dueAt) < WEEK_START_HOUR -> CLASS_UNSCHED    // before the grid start hour
    else -> CLASS_TIMED                                      // timed
}

// ─── geometry per chip ──────────────────────────────────────────────────────────────

/** Top offset — no-time tasks sit at 09:00; timed tasks at their exact hour and minute. */
fun chipTop(dueAt: Long, geo: WeekGeo): Double {
    if (dueAt <= 0L) return (9 - geo.startHour) * geo.hourHeight
    val h = hourOf(dueAt); val m = minuteOf(dueAt)
    // Example: 07:30 at hourHeight 56 gives 1 × 56 + 0.5 × 56 = 84.
    return (h - geo.startHour) * geo.hourHeight + (m / 60.0) * geo.hourHeight
}

/** Left edge of the column for dayIndex 0..6. */
fun colLeft(dayIndex: Int, geo: WeekGeo): Double = geo.gridLeft + dayIndex * geo.columnWidth

/** Horizontal center of the column for dayIndex. */
fun colCenter(dayIndex: Int, geo: WeekGeo): Double = colLeft(dayIndex, geo) + geo.columnWidth / 2

// ─── greedy stacking and overflow folding ──────────────

/** Entry point — bin tasks, sort, place, fold. */
fun layoutWeek(tasks: List<Task>, weekStart: Long, geo: WeekGeo): WeekLayout {
    // 1 — classify once + bin
    val buckets = HashMap<Int, MutableList<Task>>()                 // key = dayIdx * SLOTS_PER_DAY + slotIdx
    val alldayIds = mutableListOf<Long>()
    val unschedIds = mutableListOf<Long>()
    val perDayCount = MutableList(WEEK_DAY_COUNT) { 0 }

    for (task in tasks) {
        when (classify(task)) {
            CLASS_ALLDAY -> alldayIds.add(task.id)
            CLASS_UNSCHED -> unschedIds.add(task.id)
            else -> {
                // Timed tasks outside the week appear in no output list. All-day and unscheduled
                // tasks are not filtered by week.
                val dayIdx = dayIndexOf(task.dueAt, weekStart)
                if (dayIdx >= 0) {
                    perDayCount[dayIdx]++
                    val slotIdx = slotIndexOf(task.dueAt, geo.startHour)
                    // Keys are unique because timed tasks start at 06:00 or later, which keeps
                    // slotIdx in 0..35.
                    val key = dayIdx * SLOTS_PER_DAY + slotIdx
                    buckets.getOrPut(key) { mutableListOf() }.add(task)
                }
            }
        }
    }

    // 2 — layout every slot (up to maxStack chips, rest → folded count)
    val grid = mutableListOf<PlacedChip>()
    val folded = mutableListOf<FoldedSlot>()
    // One slot is 30 minutes, so it is half an hour row tall.
    val slotHalf = geo.hourHeight / 2
    for (dayIdx in 0 until WEEK_DAY_COUNT) {
        for (slotIdx in 0 until SLOTS_PER_DAY) {
            val key = dayIdx * SLOTS_PER_DAY + slotIdx
            val list = buckets[key] ?: continue
            // Sorting by dueAt, then id, keeps stack order and the choice of folded chips stable
            // across runs.
            list.sortWith(Comparator { a, b -> compareForSlot(a, b) })

            val total = list.size
            val visible = Math.min(total, geo.maxStack)
            val slotTop = slotIdx * slotHalf
            val stepDist = geo.chipHeight + geo.stackStep
            // block height (incl. overflow pill) → clampStackTop keeps the stack inside the content height
            val baseHeight = (visible - 1) * stepDist + geo.chipHeight
            // Example: 5 tasks, chip 22, step 4 gives stepDist 26. Base height is 2 × 26 + 22 =
            // 74, and the overflow pill adds 26 for 100.
            val blockHeight = if (total > geo.maxStack) baseHeight + stepDist else baseHeight
            val clampedTop = clampStackTop(slotTop, blockHeight, geo)

            for (i in 0 until visible) {
                val tk = list[i]
                grid.add(PlacedChip(tk.id, dayIdx, slotIdx, i, clampedTop + i * stepDist, geo.chipHeight))
            }
            if (total > geo.maxStack) {
                // Example: 5 tasks with maxStack 3 fold 2.
                folded.add(FoldedSlot(dayIdx, slotIdx, total - geo.maxStack))
            }
        }
    }

    return WeekLayout(grid, folded, alldayIds, unschedIds, perDayCount)
}

/** Layout with no tasks. */
fun emptyLayout(): WeekLayout = WeekLayout(
    grid = emptyList(),
    folded = emptyList(),
    alldayIds = emptyList(),
    unschedIds = emptyList(),
    perDayCount = MutableList(WEEK_DAY_COUNT) { 0 }
)

// ─── hitZone ────────────────────────────────────────────────────────────────

/** hitZone: above the all-day row → none · < gridTop → allday · < gridBottom → grid ·
 *  < gridBottom+unsched → unsched · else none. */
fun hitZone(fingerYInView: Double, geo: WeekGeo): Int = when {
    // Half-open bands from top to bottom. Each boundary belongs to the band below it.
    fingerYInView < geo.gridTop - WEEK_ALLDAY_HEIGHT -> ZONE_NONE
    fingerYInView < geo.gridTop -> ZONE_ALLDAY
    fingerYInView < geo.gridBottom -> ZONE_GRID
    fingerYInView < geo.gridBottom + WEEK_UNSCHED_HEIGHT -> ZONE_UNSCHED
    else -> ZONE_NONE
}

/** hitDayIndex: `floor((fingerXInView - gridLeft) / columnWidth)` → 0..dayCount-1, else -1. */
fun hitDayIndex(fingerXInView: Double, geo: WeekGeo): Int {
    // gridRight is exclusive. The index check below still guards against floating-point rounding
    // at the edge.
    if (fingerXInView < geo.gridLeft || fingerXInView >= geo.gridRight) return -1
    // Example: gridLeft 50, columnWidth 40, x 135 gives floor(85 / 40) = 2.
    val idx = Math.floor((fingerXInView - geo.gridLeft) / geo.columnWidth).toInt()
    return if (idx < 0 || idx >= geo.dayCount) -1 else idx
}

// ─── drop resolution ──────────────────────────────────────────────────────────────

/** retimeToDay — new day + same time-of-day; no-time → target + 09:00. */
fun retimeToDay(dueAt: Long, targetDayStart: Long): Long {
    if (dueAt <= 0L) return Dates.dayAt(targetDayStart, DEFAULT_DROP_HOUR, 0)
    val h = hourOf(dueAt); val m = minuteOf(dueAt)
    return Dates.dayAt(targetDayStart, h, m)
}

/** resolveDrop — derive DropPlan from (zone, dayIndex). Read-only, no commit. */
fun resolveDrop(task: Task, zone: Int, dayIndex: Int, weekStart: Long, srcZone: Int): DropPlan {
    // Checked first, so a repeating task is rejected even when the drop would otherwise cancel.
    if (task.repeatRule.isNotEmpty()) return invalidPlan(task, "repeat")
    // A valid column is required for every zone, including the unscheduled row.
    if (zone == ZONE_NONE || dayIndex < 0 || dayIndex >= WEEK_DAY_COUNT) return invalidPlan(task, "cancel")
    // dropped back where it came from: nothing to do
    if (srcZone == ZONE_UNSCHED && zone == ZONE_UNSCHED) return invalidPlan(task, "noop")
    // For a task dated outside this week dayIndexOf returns −1, so this never reports noop for it.
    if (srcZone == ZONE_ALLDAY && zone == ZONE_ALLDAY && dayIndex == dayIndexOf(task.dueAt, weekStart)) return invalidPlan(task, "noop")

    val targetDay = Dates.addDays(weekStart, dayIndex.toLong())
    val origAt = task.dueAt; val origAllDay = task.isAllDay

    when (zone) {
        ZONE_GRID -> {
            // had time → new day + same time-of-day; no time → new day 09:00
            val newDue: Long
            val newWithTime: Boolean
            // A timed task before 06:00 classifies as unscheduled, so it lands at 09:00 instead of
            // keeping its time.
            if (classify(task) == CLASS_TIMED) {
                newDue = retimeToDay(origAt, targetDay)
                newWithTime = false
            } else {
                newDue = Dates.dayAt(targetDay, DEFAULT_DROP_HOUR, 0)
                // True only when the task gains the 09:00 time in this drop.
                newWithTime = true
            }
            val newAllDay = false
            if (newDue == origAt && newAllDay == origAllDay) return invalidPlan(task, "noop")
            return DropPlan(true, "", newDue, newAllDay, newWithTime, dayIndex)
        }
        ZONE_ALLDAY -> {
            val newDue = Dates.dayAt(targetDay, 0, 0)      // midnight of the target day
            val newAllDay = true
            val newWithTime = false
            if (newDue == origAt && newAllDay == origAllDay) return invalidPlan(task, "noop")
            return DropPlan(true, "", newDue, newAllDay, newWithTime, dayIndex)
        }
        ZONE_UNSCHED -> {
            if (origAt <= 0L) return invalidPlan(task, "noop")     // already unscheduled
            val newDue = 0L; val newAllDay = false; val newWithTime = false
            // dueAt 0 is the unscheduled marker that classify and undoLabel test for.
            return DropPlan(true, "", newDue, newAllDay, newWithTime, dayIndex)
        }
        else -> return invalidPlan(task, "cancel")
    }
}

// ─── label strings ────────────────────────────────────────

/** weekRangeLabel — "yyyy年M月d日 – M月d日" (en-dash U+2013). */
fun weekRangeLabel(weekStart: Long): String {
    val sunday = Dates.addDays(weekStart, (WEEK_DAY_COUNT - 1).toLong())
    // The year comes from weekStart only, so a week that crosses New Year shows the starting year.
    val y = yearText(weekStart); val a = Dates.formatMonthDay(weekStart)
    val b = Dates.formatMonthDay(sunday)
    return "${y}年$a – $b"
}

// ─── dayLabel helper: month/day, prefixed with the year when it differs from now ─────────────

private fun dayLabel(ts: Long, now: Long): String = when {
    // The year prefix appears only when it differs from the year of now.
    yearText(ts) == yearText(now) -> Dates.formatMonthDay(ts)
    else -> yearText(ts) + "年" + Dates.formatMonthDay(ts)
}

/** undoLabel — "已移到 M/D HH:mm" · "已设为全天 · M/D" · "已移出日程". */
fun undoLabel(plan: DropPlan, now: Long): String = when {
    plan.dueAt <= 0L -> "已移出日程"
    else -> {
        val dayStr = dayLabel(plan.dueAt, now)
        if (plan.isAllDay) "已设为全天 · $dayStr"
        else "已移到 $dayStr ${Dates.formatTime(plan.dueAt)}"
    }
}

// ─── interaction defaults ──────────────────────────────────────────────

const val LONG_PRESS_MS = 400L             // long-press threshold
const val DEFAULT_SCROLL_HOUR = 8          // first-open scroll top: 08:00
const val DEFAULT_DROP_HOUR = 9            // no-time task drop lands 09:00

// ─── classification results and calendar modes ──────────────────────────────────────────────────────────

const val CLASS_TIMED = 0                  // has time, 06:00+
const val CLASS_ALLDAY = 1                 // isAllDay && dueAt>0
const val CLASS_UNSCHED = 2                // no due (dueAt<=0) OR pre-6am timed
const val CAL_MODE_WEEK = 1
const val CAL_MODE_MONTH = 0

// ─── column tiers (responsive) ─────────────────────────────────────────────────────

private const val TIER_NARROW_MAX = 340.0  // < 340dp: narrow tier
private const val TIER_LARGE_MIN = 430.0   // > 430dp: large tier
private const val NARROW_GUTTER = 28.0     // < 340 tier
private const val NARROW_HOUR_HEIGHT = 48.0
private const val NARROW_CHIP_HEIGHT = 20.0
private const val LARGE_GUTTER = 40.0      // > 430 tier
private const val LARGE_HOUR_HEIGHT = 64.0
private const val LARGE_CHIP_HEIGHT = 24.0
