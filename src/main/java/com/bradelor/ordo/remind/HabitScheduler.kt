/*
 * Computes wall-clock trigger times for habit reminders. remindMinutes counts minutes after
 * midnight, and out-of-range values yield 0.
 */
package com.bradelor.ordo.remind

import android.app.AlarmManager
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.bradelor.ordo.MainActivity
import com.bradelor.ordo.R
import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.core.HABIT_MINUTES_MAX
import com.bradelor.ordo.core.isHabitScheduled
import com.bradelor.ordo.data.HabitRepository
import com.bradelor.ordo.data.OrdoDatabase
import com.bradelor.ordo.model.Habit

private const val TRIGGER_GUARD_MS: Long = 1000L
private const val LOOKAHEAD_DAYS: Int = 7
internal val VIBRATION: LongArray = longArrayOf(0L, 200L, 200L, 200L)
const val EXTRA_HABIT_ID: String = "habitId"
const val HABIT_REMINDER_MAX: Int = 10

private const val HABIT_TITLE: String = "日课提醒"

fun habitTriggerAt(remindMinutes: Int, dayStart: Long): Long {
    if (remindMinutes !in 0..HABIT_MINUTES_MAX) return 0L
    return Dates.dayAt(dayStart, remindMinutes / 60, remindMinutes % 60)
}

/**
 * Uses today when the habit is due, not yet done, and its time is more than a second away.
 * Otherwise it takes the first due day within the next seven, or returns 0. For example,
 * remindMinutes 450 checked at 08:00 moves to 07:30 on the next due day.
 */
fun nextHabitTrigger(freq: String, remindMinutes: Int, now: Long, doneToday: Boolean): Long {
    if (remindMinutes !in 0..HABIT_MINUTES_MAX) return 0L
    val today = Dates.startOfDay(now)
    if (isHabitScheduled(freq, today) && !doneToday) {
        val trigger = habitTriggerAt(remindMinutes, today)
        if (trigger > now + TRIGGER_GUARD_MS) return trigger
    }
    for (i in 1 until (LOOKAHEAD_DAYS + 1)) {
        val day = Dates.addDays(today, i.toLong())
        if (isHabitScheduled(freq, day)) {
            return habitTriggerAt(remindMinutes, day)
        }
    }
    return 0L
}

object HabitScheduler {

    private const val TAG = "[HabitReminder]"

    suspend fun sync(
        context: Context,
        habit: Habit,
        now: Long,
        doneToday: Boolean,
    ): HabitReminderResult {
        return try {
            val repo = repository(context)
            val oldId = habit.reminderId
            // The old alarm is cancelled and its stored id cleared before the archived and
            // disabled checks, so an early return never leaves a stale alarm behind.
            if (oldId >= 0) {
                ReminderScheduler.cancelById(context, oldId)
                repo.setReminderId(habit.id, -1)
            }

            if (habit.archived) {
                return skipped("habit archived")
            }
            if (habit.remindMinutes < 0) {
                return skipped("reminder disabled")
            }
            if (habit.id <= 0L) {
                return HabitReminderResult(ok = false, skipped = false, reminderId = -1, message = "habit not saved")
            }

            val triggerAt = nextHabitTrigger(habit.freq, habit.remindMinutes, now, doneToday)
            if (triggerAt <= 0) {
                return skipped("no trigger day")
            }

            val id = ReminderIds.habitRequestCode(habit.id)
            if (id == ReminderIds.NONE) {
                return HabitReminderResult(ok = false, skipped = false, reminderId = -1, message = "habit id out of range")
            }
            val scheduled = scheduleAlarm(context, id, triggerAt, habit.id)
            if (!scheduled) {
                // This clears the id again because the cancel step only clears it when an older id
                // existed.
                repo.setReminderId(habit.id, -1)
                return HabitReminderResult(ok = false, skipped = false, reminderId = -1, message = "alarm schedule failed")
            }
            repo.setReminderId(habit.id, id)
            HabitReminderResult(ok = true, skipped = false, reminderId = id, message = "")
        } catch (t: Throwable) {
            Log.w(TAG, "sync failed: habitId=${habit.id}", t)
            HabitReminderResult(ok = false, skipped = false, reminderId = -1, message = "sync failed")
        }
    }

    suspend fun cancel(context: Context, habit: Habit): Boolean {
        return try {
            val oldId = habit.reminderId
            if (oldId >= 0) {
                ReminderScheduler.cancelById(context, oldId)
            }
            // The stored id is cleared even when no alarm was recorded. The result is whatever the
            // repository reports.
            repository(context).setReminderId(habit.id, -1)
        } catch (t: Throwable) {
            Log.w(TAG, "cancel failed: habitId=${habit.id}", t)
            false
        }
    }

    suspend fun sweep(context: Context, now: Long): Int {
        return try {
            val repo = repository(context)
            val habits = repo.listHabits(false)
            // processed: habits with a reminder looked at (capped at 10); synced: successfully scheduled
            var processed = 0
            var synced = 0
            val dayStart = Dates.startOfDay(now)
            val dayEnd = Dates.addDays(dayStart, 1L)
            for (habit in habits) {
                // At most 10 habits that have a reminder are synced per sweep. Habits with
                // reminders off are skipped and do not count toward the cap.
                if (processed >= HABIT_REMINDER_MAX) break
                if (habit.remindMinutes < 0) continue
                processed += 1
                // A habit counts as done today if it has any log day in the range from the start
                // of today up to, but not including, the start of tomorrow.
                val doneToday = repo.queryLogDays(habit.id, dayStart, dayEnd).isNotEmpty()
                val result = sync(context, habit, now, doneToday)
                if (result.ok) synced += 1
            }
            synced
        } catch (t: Throwable) {
            Log.w(TAG, "sweep failed", t)
            0
        }
    }

    @Volatile
    private var lastSweepDay: Long = 0L

    suspend fun sweepIfNeeded(context: Context, now: Long): Int {
        // 避免每次 UI 刷新都重跑：同一天只做一次
        if (lastSweepDay > 0L && Dates.sameDay(lastSweepDay, now)) return 0
        // The day is marked before sweeping, so a sweep that fails or returns 0 is not retried
        // until the next day. Zero means no sweep has run yet.
        lastSweepDay = now
        return sweep(context, now)
    }

    suspend fun handleFired(context: Context, requestCode: Int) {
        try {
            // A non-positive result means the request code does not belong to a habit, so the
            // alarm is left alone.
            val habitId = ReminderIds.habitIdOf(requestCode)
            if (habitId <= 0L) return
            // The fired alarm is cancelled first, so it is consumed even if the habit lookup or
            // the notification fails below.
            ReminderScheduler.cancelById(context, requestCode)

            val repo = repository(context)
            val habit = repo.getHabit(habitId)
            if (habit == null) {
                Log.i(TAG, "habit gone, drop reminder id=$requestCode")
                return
            }

            // Completion is checked against the real current time, not the time the alarm was
            // scheduled for.
            val today = Dates.startOfDay(System.currentTimeMillis())
            val shouldNotify = !habit.archived && habit.remindMinutes >= 0 && !repo.isDone(habitId, today)
            if (shouldNotify) {
                if (Notify.canPostNotifications(context)) {
                    Notify.post(context, requestCode, buildNotification(context, habit, requestCode))
                } else {
                    Log.i(TAG, "notification disabled, consume alarm id=$requestCode")
                }
            }
            // The stored id is cleared even when nothing was posted, because this alarm has been
            // consumed. No alarm is pending for the habit until sync runs again.
            repo.setReminderId(habitId, -1)
        } catch (t: Throwable) {
            Log.w(TAG, "handleFired failed: id=$requestCode", t)
        }
    }

    private fun repository(context: Context): HabitRepository = HabitRepository(OrdoDatabase.get(context))

    private fun skipped(reason: String): HabitReminderResult =
        HabitReminderResult(ok = false, skipped = true, reminderId = -1, message = reason)

    private fun scheduleAlarm(context: Context, alarmId: Int, triggerAt: Long, habitId: Long): Boolean {
        return try {
            val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            if (am == null) {
                Log.w(TAG, "schedule failed: alarm service unavailable id=$alarmId")
                return false
            }
            val pendingIntent = broadcastPendingIntent(context, alarmId, habitId) ?: return false
            // Without exact-alarm permission on Android 12 and later, an inexact alarm is used.
            // The catch below covers the permission being revoked between the check and the call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
            } else {
                try {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
                } catch (e: SecurityException) {
                    Log.w(TAG, "exact alarm denied, fallback to inexact: id=$alarmId", e)
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
                }
            }
            true
        } catch (t: Throwable) {
            Log.w(TAG, "schedule failed: id=$alarmId", t)
            false
        }
    }

    private fun broadcastPendingIntent(context: Context, alarmId: Int, habitId: Long): PendingIntent? {
        return try {
            val intent = Intent(context, ReminderReceiver::class.java).apply {
                action = "com.bradelor.ordo.action.REMIND"
                putExtra("id", alarmId)
                putExtra("habitId", habitId)
            }
            PendingIntent.getBroadcast(
                context,
                alarmId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        } catch (t: Throwable) {
            Log.w(TAG, "pending intent failed: id=$alarmId", t)
            null
        }
    }

    private fun buildNotification(
        context: Context,
        habit: Habit,
        alarmId: Int,
    ): Notification {
        return NotificationCompat.Builder(context, "ordo_reminders")
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle("日课提醒")
            .setContentText(habit.name)
            .setStyle(NotificationCompat.BigTextStyle().bigText(habit.name))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setVibrate(VIBRATION)
            .setContentIntent(contentIntent(context, alarmId, habit.id))
            .build()
    }

    private fun contentIntent(context: Context, alarmId: Int, habitId: Long): PendingIntent? {
        return try {
            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("habitId", habitId)
            }
            PendingIntent.getActivity(
                context,
                alarmId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        } catch (t: Throwable) {
            Log.w(TAG, "content intent failed: id=$alarmId", t)
            null
        }
    }
}
