/*
 * Sorts tasks into the four Eisenhower quadrants by priority and due time, buckets and orders them
 * for display, works out what dragging a task to another quadrant should change, and maps touch
 * points to quadrants. isImportant and isUrgent feed quadrantOf, which both splitQuadrants and
 * planQuadrantDrop rely on. planQuadrantDrop picks new due times through urgentDueAt or
 * deferredDueAt, and quadrantUndoLabel turns the resulting plan into a message. buildQuadGeo
 * produces the geometry that hitQuadrant reads. The current time is always passed in as now, never
 * read inside.
 */
package com.bradelor.ordo.core

import com.bradelor.ordo.model.Task

// ---------- 四象限（艾森豪威尔矩阵）纯函数 ----------

/** 象限：1 重要且紧急 · 2 重要不紧急 · 3 不重要但紧急 · 4 不重要不紧急 */
const val QUAD_NONE = 0
/**
 * QUAD_NONE (0) is what hitQuadrant returns for points outside the grid, and quadrantTitle gives
 * it an empty title.
 */
const val QUAD_Q1 = 1
const val QUAD_Q2 = 2
const val QUAD_Q3 = 3
const val QUAD_Q4 = 4

/**
 * Priorities at or below QUAD_IMPORTANT_MAX count as important, so a drop into Q1 or Q2 sets
 * priority 1 and a drop into Q3 or Q4 sets priority 2.
 */
const val QUAD_IMPORTANT_MAX = 1
const val QUAD_PRIORITY_IMPORTANT = 1
const val QUAD_PRIORITY_NORMAL = 2

const val QUAD_PAGE_LIMIT = 40
const val QUAD_CARD_HEIGHT = 54
const val QUAD_CARD_GAP = 8
const val QUAD_CELL_HEAD_HEIGHT = 34
const val QUAD_EXPAND_LIMIT = 200
/**
 * QUAD_GAP and QUAD_PAGE_PADDING are the spacing that buildQuadGeo subtracts when sizing the 2x2
 * grid.
 */
const val QUAD_GAP = 10
const val QUAD_PAGE_PADDING = 16
const val QUAD_CORNER_RADIUS = 12

// 默认拖放落点：推迟时给 tomorrow@09:00；
// 提为紧急时默认 today@23:59:59。
const val QUAD_DEFER_HOUR = 9
const val QUAD_DEFER_MINUTE = 0
const val QUAD_URGENT_HOUR = 23
const val QUAD_URGENT_MINUTE = 59
const val QUAD_URGENT_SECOND = 59

const val QUAD_PAN_MIN_DISTANCE = 4f
const val QUAD_LONG_PRESS_MS = 400L
/**
 * buildQuadGeo uses these sizes when the measured width or height is zero or negative.
 */
private const val QUAD_FALLBACK_WIDTH = 360f
private const val QUAD_FALLBACK_HEIGHT = 800f

/**
 * "重要" = priority <= 1。
 */
fun isImportant(priority: Int): Boolean = priority <= QUAD_IMPORTANT_MAX

/**
 * 紧急：有 dueAt 且 dueAt < tomorrow start（今日与已逾期均算紧急）。
 * 无 dueAt（dueAt <= 0）为不紧急。
 */
fun isUrgent(dueAt: Long, now: Long): Boolean {
    // A dueAt of zero or below means no deadline, so such a task is never urgent.
    if (dueAt <= 0) return false
    // Anything due before the midnight that starts tomorrow is urgent, which includes overdue
    // tasks and tasks due later today.
    return dueAt < tomorrowStart(now)
}

fun tomorrowStart(now: Long): Long = Dates.addDays(Dates.startOfDay(now), 1)

/** 计算象限，依据 Q1 重要且紧急 / Q2 重要不紧急 / Q3 不重要但紧急 / Q4 不重要不紧急。 */
fun quadrantOf(task: Task, now: Long): Int {
    val important = isImportant(task.priority)
    val urgent = isUrgent(task.dueAt, now)
    // Importance is checked first, so the branch order encodes the matrix: both flags give Q1,
    // important only gives Q2, urgent only gives Q3.
    return when {
        important && urgent -> QUAD_Q1
        important -> QUAD_Q2
        urgent -> QUAD_Q3
        else -> QUAD_Q4
    }
}

fun emptyBuckets(): QuadrantBuckets = QuadrantBuckets(
    mutableListOf(),
    mutableListOf(),
    mutableListOf(),
    mutableListOf(),
    undone = 0,
    important = 0,
    urgent = 0
)

/** 排序：未完成优先，有截止时间的优先且近的在前，再按 priority 重要优先，再按 id 稳定。 */
fun compareQuadrant(a: Task, b: Task): Int {
    // Unfinished tasks come before done ones, whatever the other keys are.
    if (a.done != b.done) return if (a.done) 1 else -1
    // Only exactly 0 counts as "no due time" here, whereas isUrgent treats any dueAt <= 0 as
    // having no deadline.
    val aHasDue = a.dueAt != 0L
    val bHasDue = b.dueAt != 0L
    // Tasks with a due time sort ahead of tasks without one, and earlier due times come first.
    if (aHasDue != bHasDue) return if (aHasDue) -1 else 1
    if (a.dueAt != b.dueAt) return a.dueAt.compareTo(b.dueAt)
    if (a.priority != b.priority) return a.priority.compareTo(b.priority)
    // The id breaks every remaining tie, so the order is total and repeatable.
    return a.id.compareTo(b.id)
}

fun splitQuadrants(tasks: List<Task>, now: Long, showDone: Boolean): QuadrantBuckets {
    val q1 = mutableListOf<Task>()
    val q2 = mutableListOf<Task>()
    val q3 = mutableListOf<Task>()
    val q4 = mutableListOf<Task>()
    var activeCount = 0
    var importantCount = 0
    var urgentCount = 0

    tasks.forEach { task ->
        val important = isImportant(task.priority)
        val urgent = isUrgent(task.dueAt, now)
        // The counters include only unfinished tasks, so done tasks never change the summary, even
        // when showDone places them in the buckets.
        if (!task.done) {
            activeCount++
            if (important) importantCount++
            if (urgent) urgentCount++
        } else if (!showDone) return@forEach

        when (quadrantOf(task, now)) {
            QUAD_Q1 -> q1.add(task)
            QUAD_Q2 -> q2.add(task)
            QUAD_Q3 -> q3.add(task)
            else -> q4.add(task)
        }
    }
    val comparator = Comparator<Task> { a, b -> compareQuadrant(a, b) }
    return QuadrantBuckets(
        q1.sortedWith(comparator),
        q2.sortedWith(comparator),
        q3.sortedWith(comparator),
        q4.sortedWith(comparator),
        activeCount,
        importantCount,
        urgentCount
    )
}

/** Q1 默认落点：保留原时刻（若今天该时刻还未过），全天任务给今天，否则今天 23:59:59。 */
fun urgentDueAt(task: Task, now: Long): QuadDueTarget {
    // A timed task tries to keep its clock time on today's date; for example, a task due at 14:30
    // on any day, with now at 10:00, gets today 14:30.
    if (task.dueAt > 0 && !task.isAllDay) {
        val minutes = Dates.minuteOfDay(task.dueAt)
        val hour = minutes / 60
        val minute = minutes % 60
        val today = Dates.dayAt(now, hour, minute)
        // If that time has already passed today, the code falls through to the cases below.
        if (today > now) return QuadDueTarget(today, false)
    }
    if (task.isAllDay && task.dueAt > 0) return QuadDueTarget(Dates.startOfDay(now), true)
    // Tasks with no due time, or whose clock time has already passed today, get today 23:59:59.
    return QuadDueTarget(Dates.dayAt(now, QUAD_URGENT_HOUR, QUAD_URGENT_MINUTE, QUAD_URGENT_SECOND), false)
}

/** Q2 默认落点：tomorrow 09:00（全天任务给明天全天）。 */
fun deferredDueAt(task: Task, now: Long): QuadDueTarget {
    val tomorrow = Dates.addDays(Dates.startOfDay(now), 1)
    // An all-day task with a due date stays all-day and is moved to the start of tomorrow.
    if (task.isAllDay && task.dueAt > 0) return QuadDueTarget(tomorrow, true)
    return QuadDueTarget(Dates.dayAt(tomorrow, QUAD_DEFER_HOUR, QUAD_DEFER_MINUTE), false)
}

/**
 * Returns a plan with valid false and a reason of "repeat", "cancel" or "noop" when nothing should
 * change; otherwise it changes only the axis that differs.
 */
fun planQuadrantDrop(task: Task, targetQuad: Int, now: Long): QuadrantDropPlan {
    val fromQuad = quadrantOf(task, now)
    val base = QuadrantDropPlan(
        valid = false,
        reason = "",
        priority = task.priority,
        dueAt = task.dueAt,
        isAllDay = task.isAllDay,
        changedPriority = false,
        changedDue = false,
        targetQuad = fromQuad
    )
    // A task with any non-empty repeatRule is refused before any other check.
    if (task.repeatRule != "") return base.copy(reason = "repeat")
    if (targetQuad != QUAD_Q1 && targetQuad != QUAD_Q2 && targetQuad != QUAD_Q3 && targetQuad != QUAD_Q4) {
        return base.copy(reason = "cancel")
    }
    if (fromQuad == targetQuad) return base.copy(reason = "noop")

    val toImportant = targetQuad == QUAD_Q1 || targetQuad == QUAD_Q2
    val toUrgent = targetQuad == QUAD_Q1 || targetQuad == QUAD_Q3

    var plan = base
    // Priority changes only when the importance axis differs; for example, Q3 to Q1 sets priority
    // 1 and keeps a due time that is already urgent.
    if (toImportant != isImportant(task.priority)) {
        plan = plan.copy(priority = if (toImportant) QUAD_PRIORITY_IMPORTANT else QUAD_PRIORITY_NORMAL, changedPriority = true)
    }
    // Urgency changes only by moving the due time, either into today through urgentDueAt or to
    // tomorrow through deferredDueAt.
    if (toUrgent != isUrgent(task.dueAt, now)) {
        val due = if (toUrgent) urgentDueAt(task, now) else deferredDueAt(task, now)
        plan = plan.copy(dueAt = due.dueAt, isAllDay = due.isAllDay, changedDue = true)
    }
    if (!plan.changedPriority && !plan.changedDue) return plan.copy(reason = "noop")
    // targetQuad becomes the drop target only in a valid plan; otherwise it stays the task's
    // current quadrant.
    return plan.copy(valid = true, targetQuad = targetQuad)
}

fun buildQuadGeo(width: Float, height: Float): QuadGeo {
    val safeWidth = if (width > 0f) width else QUAD_FALLBACK_WIDTH
    val safeHeight = if (height > 0f) height else QUAD_FALLBACK_HEIGHT
    // Each cell gets half of what is left after both paddings and one gap; for example, a width of
    // 360 gives (360 - 32 - 10) / 2 = 159.
    val cellWidth = maxOf(0f, (safeWidth - QUAD_PAGE_PADDING * 2f - QUAD_GAP) / 2f)
    val cellHeight = maxOf(0f, (safeHeight - QUAD_PAGE_PADDING * 2f - QUAD_GAP) / 2f)
    return QuadGeo(
        width = safeWidth,
        height = safeHeight,
        cellWidth = cellWidth,
        cellHeight = cellHeight,
        gap = QUAD_GAP.toFloat(),
        padding = QUAD_PAGE_PADDING.toFloat()
    )
}

fun hitQuadrant(x: Float, y: Float, geo: QuadGeo): Int {
    // NaN or infinite coordinates never hit a cell.
    if (x.isInfinite() || x.isNaN() || y.isInfinite() || y.isNaN()) return QUAD_NONE
    val relX = x - geo.padding
    val relY = y - geo.padding
    val gridWidth = geo.cellWidth * 2f + geo.gap
    val gridHeight = geo.cellHeight * 2f + geo.gap
    if (relX < 0f || relY < 0f || relX > gridWidth || relY > gridHeight) return QUAD_NONE
    if (geo.cellWidth <= 0f || geo.cellHeight <= 0f) return QUAD_NONE
    // A point inside the gap counts toward the left or top cell, because the right column starts
    // at cellWidth + gap; with a cellWidth of 159, relX 165 is still in the left column.
    val colRight = relX >= geo.cellWidth + geo.gap
    val rowBottom = relY >= geo.cellHeight + geo.gap
    return when {
        // The layout is Q1 top-left, Q2 top-right, Q3 bottom-left and Q4 bottom-right.
        !colRight && !rowBottom -> QUAD_Q1
        colRight && !rowBottom -> QUAD_Q2
        !colRight && rowBottom -> QUAD_Q3
        else -> QUAD_Q4
    }
}

fun quadrantTitle(quad: Int): String = when (quad) {
    QUAD_Q1 -> "重要 · 紧急"
    QUAD_Q2 -> "重要 · 不紧急"
    QUAD_Q3 -> "不重要 · 紧急"
    QUAD_Q4 -> "不重要 · 不紧急"
    else -> ""
}

fun quadrantUndoLabel(plan: QuadrantDropPlan, now: Long): String {
    if (!plan.valid) return ""
    val title = quadrantTitle(plan.targetQuad)
    // A change to priority alone names only the new quadrant; a change to the due time also
    // appends the date, then "全天" or the clock time.
    if (!plan.changedDue) return if (plan.changedPriority) "已改为 $title" else ""
    val due = Dates.formatMonthDay(plan.dueAt)
    val time = if (plan.isAllDay) "全天" else Dates.formatTime(plan.dueAt)
    return "已移到 $title · $due $time"
}
