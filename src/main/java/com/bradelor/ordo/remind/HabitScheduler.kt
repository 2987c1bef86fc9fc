/*
 * Computes wall-clock trigger times for habit reminders. remindMinutes counts minutes after
 * midnight, and out-of-range values yield 0.
 */
package com.bradelor.ordo.remind

import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.core.isHabitScheduled

private const val TRIGGER_GUARD_MS: Long = 1000L
private const val LOOKAHEAD_DAYS: Int = 7
internal val VIBRATION: LongArray = longArrayOf(0L, 200L, 200L, 200L)
const val EXTRA_HABIT_ID: String = "habitId"
const val HABIT_REMINDER_MAX: Int = 10

private const val HABIT_TITLE: String = "日课提醒"

fun habitTriggerAt(remindMinutes: Int, dayStart: Long): Long {
    if (remindMinutes !in 0..1439) return 0L
    return Dates.dayAt(dayStart, remindMinutes / 60, remindMinutes % 60)
}

/**
 * Uses today when the habit is due, not yet done, and its time is more than a second away.
 * Otherwise it takes the first due day within the next seven, or returns 0. For example,
 * remindMinutes 450 checked at 08:00 moves to 07:30 on the next due day.
 */
fun nextHabitTrigger(freq: String, remindMinutes: Int, now: Long, doneToday: Boolean): Long {
    if (remindMinutes !in 0..1439) return 0L
    val today = Dates.startOfDay(now)
    if (isHabitScheduled(freq, today) && !doneToday) {
        val trigger = habitTriggerAt(remindMinutes, today)
        if (trigger > now + TRIGGER_GUARD_MS) return trigger
    }
    for (i in 1 until (LOOKAHEAD_DAYS + 1)) {
        val day = Dates.addDays(today, i)
        if (isHabitScheduled(freq, day)) {
            return habitTriggerAt(remindMinutes, day)
        }
    }
    return 0L
}
