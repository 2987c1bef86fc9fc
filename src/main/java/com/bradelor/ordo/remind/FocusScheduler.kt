/*
 * Arms one wake-up alarm for the end of a focus session and posts the notices around it. publish
 * checks the trigger time and arms the alarm through scheduleAlarm, whose PendingIntent carries
 * the title and planned minutes to ReminderReceiver. handleFired later rebuilds the text from
 * those extras. notifyDone posts a completion notice under the same notification id as the fired
 * notice, so either one replaces the other, and cancelDone clears it.
 */
package com.bradelor.ordo.remind

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.bradelor.ordo.MainActivity
import com.bradelor.ordo.R

object FocusScheduler {
    private const val TAG = "[Focus]"
    const val EXTRA_FOCUS_TITLE: String = "focusTitle"
    const val EXTRA_FOCUS_MINUTES: String = "focusMinutes"

    private const val FOCUS_END_TITLE: String = "专注结束"
    private const val FOCUS_DONE_TITLE: String = "专注完成"
    /**
     * Triggers must lie more than one second ahead; for example, with now=10_000 a triggerAt of
     * 11_000 is skipped, while 11_001 is armed.
     */
    private const val TRIGGER_GUARD_MS: Long = 1000L
    /**
     * An empty title switches to the minutes-only sentence, so no empty brackets appear.
     */
    fun focusContent(displayTitle: String, minutes: Int): String = if (displayTitle.isNotEmpty()) {
        "「$displayTitle」$minutes 分钟已完成"
    } else {
        "$minutes 分钟专注已完成"
    }

    /**
     * A zero or negative trigger, or one that is too near, returns before AlarmManager is touched.
     * The fixed request code means a new publish replaces any earlier focus alarm. Success reports
     * [ReminderIds.FOCUS_REMINDER], the same id the alarm intent carries.
     */
    fun publish(
        context: Context,
        title: String,
        planMinutes: Int,
        triggerAt: Long,
        now: Long,
    ): ReminderResult {
        if (triggerAt <= 0L) {
            return ReminderResult(false, true, -1, "focus has no endAt")
        }
        if (triggerAt <= now + TRIGGER_GUARD_MS) {
            return ReminderResult(false, true, -1, "focus trigger already passed")
        }
        val ok = scheduleAlarm(context, triggerAt, title, planMinutes)
        return if (ok) {
            // id of the focus-end alarm
            ReminderResult(true, false, ReminderIds.FOCUS_REMINDER, "")
        } else {
            ReminderResult(false, false, -1, "focus alarm schedule failed")
        }
    }

    suspend fun cancel(context: Context, reminderId: Int): Boolean =
        ReminderScheduler.cancelById(context, reminderId)

    fun notifyDone(context: Context, title: String, planMinutes: Int, todayMinutes: Int): Boolean {
        if (!Notify.canPostNotifications(context)) {
            Log.i(TAG, "notification disabled, skip focus done")
            return false
        }
        // A todayMinutes of zero or less leaves the day total out of the text.
        val content = focusContent(title, planMinutes).let { base ->
            if (todayMinutes > 0) "$base，今日已专注 $todayMinutes 分钟" else base
        }
        val notification = NotificationCompat.Builder(context, "ordo_reminders")
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(FOCUS_DONE_TITLE)
            .setContentText(content)
            .setStyle(NotificationCompat.BigTextStyle().bigText(content))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(contentIntent(context))
            .build()
        // notification id shared by focus-end and focus-done notices
        return Notify.post(context, ReminderIds.FOCUS_DONE, notification)
    }

    /**
     * Clears the shared notice id, so it removes whichever notice is showing, the fired focus-end
     * notice or the completion notice.
     */
    fun cancelDone(context: Context): Boolean {
        return try {
            NotificationManagerCompat.from(context).cancel(ReminderIds.FOCUS_DONE)
            true
        } catch (t: Throwable) {
            Log.w(TAG, "cancel done notification failed", t)
            false
        }
    }

    /**
     * Reads the id extra, -1 when absent, and returns false for ids outside the focus family. For
     * a focus id it returns true even when notifications are disabled, so the broadcast counts as
     * handled and is simply dropped.
     */
    fun handleFired(context: Context, intent: Intent): Boolean {
        val id = intent.getIntExtra("id", -1)
        if (ReminderIds.familyOf(id) != ReminderIds.Family.FOCUS) {
            return false
        }
        val title = intent.getStringExtra(EXTRA_FOCUS_TITLE).orEmpty()
        // Missing extras give an empty title and 0 minutes, which produce the minutes-only
        // sentence.
        val minutes = intent.getIntExtra(EXTRA_FOCUS_MINUTES, 0)
        val content = focusContent(title, minutes)
        if (!Notify.canPostNotifications(context)) {
            Log.i(TAG, "notification disabled, drop focus reminder")
            return true
        }
        val notification = NotificationCompat.Builder(context, "ordo_reminders")
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(FOCUS_END_TITLE)
            .setContentText(content)
            .setStyle(NotificationCompat.BigTextStyle().bigText(content))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(contentIntent(context))
            .build()
        Notify.post(context, ReminderIds.FOCUS_DONE, notification)
        return true
    }

    /**
     * Request code [ReminderIds.FOCUS_DONE] with FLAG_UPDATE_CURRENT shares one PendingIntent
     * between both notices. On failure this returns null, and the notice is posted without a tap action.
     */
    private fun contentIntent(context: Context): PendingIntent? {
        return try {
            val open = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            PendingIntent.getActivity(
                context,
                ReminderIds.FOCUS_DONE,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        } catch (t: Throwable) {
            Log.w(TAG, "content intent failed", t)
            null
        }
    }

    /**
     * Before Android 12, exact alarms need no permission; from 12 on, canScheduleExactAlarms
     * decides. Without permission, or if the exact call still throws SecurityException, it falls
     * back to an inexact allow-while-idle alarm that may fire after triggerAt. Any other error
     * returns false.
     */
    private fun scheduleAlarm(context: Context, triggerAt: Long, title: String, planMinutes: Int): Boolean {
        return try {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            if (alarmManager == null) {
                Log.w(TAG, "schedule failed: alarm service unavailable")
                return false
            }
            val pending = pendingIntent(context, title, planMinutes) ?: return false
            val canExact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()
            if (!canExact) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending)
                return true
            }
            try {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending)
            } catch (se: SecurityException) {
                Log.w(TAG, "exact alarm denied, fallback to inexact", se)
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending)
            }
            true
        } catch (t: Throwable) {
            Log.w(TAG, "schedule failed", t)
            false
        }
    }

    /**
     * Extras are not part of PendingIntent identity, so FLAG_UPDATE_CURRENT writes the latest
     * title and minutes into the single existing broadcast. Its id extra must fall in the focus
     * family for handleFired to accept it.
     */
    private fun pendingIntent(context: Context, title: String, planMinutes: Int): PendingIntent? {
        return try {
            val intent = Intent(context, ReminderReceiver::class.java).apply {
                action = "com.bradelor.ordo.action.REMIND"
                putExtra("id", ReminderIds.FOCUS_REMINDER)
                putExtra(EXTRA_FOCUS_TITLE, title)
                putExtra(EXTRA_FOCUS_MINUTES, planMinutes)
            }
            PendingIntent.getBroadcast(
                context,
                ReminderIds.FOCUS_REMINDER,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        } catch (t: Throwable) {
            Log.w(TAG, "pending intent failed", t)
            null
        }
    }
}
