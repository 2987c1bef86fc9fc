@file:JvmName("WidgetSnapshotKt")

package com.bradelor.ordo.widget

import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.core.FocusLive
import com.bradelor.ordo.core.isHabitScheduled
import com.bradelor.ordo.data.entity.TaskEntity
import com.bradelor.ordo.model.HabitTodayItem
import kotlin.math.roundToLong

/** Snapshot format version. */
const val WIDGET_SNAPSHOT_V = 1

/**
 * Builds the widget snapshot from today's and overdue tasks, habits and
 * the live focus timer.
 *
 * @param focus live timer state, or null when no timer exists.
 */
fun buildWidgetSnapshot(
    now: Long,
    todayTasks: List<TaskEntity>,
    overdueTasks: List<TaskEntity>,
    habits: List<HabitTodayItem>,
    habitWeekDone: Int,
    focus: FocusLive?,
    focusTaskTitle: String,
): WidgetSnapshot {
    val dayStart = Dates.startOfDay(now)

    val todayDone = todayTasks.count { it.done == 1 }
    // Only pending tasks due after now count. The earliest due time wins, and ties go to the lower
    // id, so repeated renders pick the same task. Overdue tasks are used only when no today task
    // qualifies.
    val nextTask = todayTasks
        .filter { it.done == 0 && it.dueAt > now }
        .minWithOrNull(compareBy({ it.dueAt }, { it.id }))
        ?: overdueTasks
            // Fall back to the earliest pending overdue task with a real due time.
            .filter { it.done == 0 && it.dueAt > 0 }
            .minWithOrNull(compareBy({ it.dueAt }, { it.id }))

    val fState = focusStateOf(focus, now)
    val fEndMs = if (fState == "running") focus?.endAt ?: 0L else 0L
    // Rounds milliseconds up to whole seconds, so a paused timer with 1 ms left shows 1 s, not 0.
    // For example, 1500 ms gives 2 s and 1000 ms gives 1 s.
    val fRemainSec = if (fState == "paused") ((focus?.remainMs ?: 0L) + 999L) / 1000L else 0L
    val fTaskId = if (fState == "idle" || focus == null) 0L else focus.taskId

    var habitStreakMax = 0
    var habitScheduled = 0
    var habitDone = 0
    for (h in habits) {
        // The streak maximum covers every habit, including those not scheduled today.
        if (h.streak > habitStreakMax) habitStreakMax = h.streak
        // Only habits scheduled for today's date count toward scheduled and done.
        if (isHabitScheduled(h.freq, dayStart)) {
            habitScheduled++
            if (h.done) habitDone++
        }
    }

    return WidgetSnapshot(
        v = WIDGET_SNAPSHOT_V,
        generatedAt = now,
        dayStart = dayStart,
        todayTotal = todayTasks.size,
        todayDone = todayDone,
        overdueCount = overdueTasks.size,
        nextTaskId = nextTask?.id ?: 0L,
        nextTitle = nextTask?.title ?: "",
        nextAt = if (nextTask != null && nextTask.isAllDay != 1) nextTask.dueAt else 0L,
        nextAllDay = nextTask?.isAllDay == 1,
        nextOverdue = todayTasks.none { it.done == 0 && it.dueAt > now } && nextTask != null,
        habitScheduled = habitScheduled,
        habitDone = habitDone,
        habitStreakMax = habitStreakMax,
        habitWeekDone = habitWeekDone,
        focusState = fState,
        focusEndAt = fEndMs,
        focusRemainSec = fRemainSec,
        focusTaskId = fTaskId,
        focusTaskTitle = if (fTaskId > 0L) focusTaskTitle else "",
    )
}

/** Derives "idle" | "running" | "paused" from the live timer. */
private fun focusStateOf(live: FocusLive?, now: Long): String = when {
    live == null -> "idle"
    // A running timer whose end has already passed reads as idle, so the widget never shows an
    // expired countdown.
    live.state == "running" && live.endAt > now -> "running"
    live.state == "paused" && live.remainMs > 0L -> "paused"
    else -> "idle"
}

/** Progress percent clamped to 0..100; 0 when total is not positive. */
fun widgetProgressPercent(done: Int, total: Int): Int =
    if (total <= 0) 0 else (done.toDouble() / total * 100.0).roundToLong().toInt().coerceIn(0, 100)

/** Whether a progress ring should render at all (total>0). */
fun WidgetSnapshot.widgetHasRing(): Boolean = todayTotal > 0
