package com.bradelor.ordo.remind

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.bradelor.ordo.MainActivity
import com.bradelor.ordo.R
import com.bradelor.ordo.model.Task

/**
 * Single entry for showing/posting reminder notifications.
 *
 * [ensureChannels] installs the reminder/nag schedulers via [ReminderScheduler.install] /
 * [NagScheduler.install] and creates the notification channels. [buildTask] / [buildNag]
 * build the [android.app.Notification], which is handed to [post].
 */
object Notify {

    private const val TAG = "[Reminder]"

    /** Alert channel for reminders and nags.
     * High importance: heads-up banner + sound, so a reminder actually interrupts. */
    const val CHANNEL_ID = "ordo_reminders"
    const val CHANNEL_NAME = "提醒"
    private const val CHANNEL_DESC = "任务、日课、专注与倒计时提醒"

    /** Quiet channel for the ongoing next-task notification. */
    const val ONGOING_CHANNEL_ID = "ordo_ongoing"
    const val ONGOING_CHANNEL_NAME = "常驻小件"
    private const val ONGOING_CHANNEL_DESC = "在通知栏显示下一条任务，可直接完成或推迟"

    /** Text constants for nag notifications. */
    private const val NAG_TITLE = "任务催促"
    private const val NAG_SUFFIX = " 还没完成"
    private const val NAG_SUFFIX_3 = " 还没完成（第 3 次提醒）"

    /** Content text fallback when the task has no note. */
    private const val DEFAULT_CONTENT = "该完成任务了"

    /** Vibration pattern for task/nag notifications: silence → beat → beat → beat. */
    private val VIBRATION = longArrayOf(0L, 200L, 200L, 200L)

    /**
     * Install the reminder/nag schedulers and ensure notification channels exist.
     *
     *  - `ordo_reminders`: reminder and nag alerts (HIGH — can pop + sound).
     *  - `ordo_ongoing`: the ongoing notification (LOW, no vibration, no badge).
     *
     * Never throws: logs and returns if NotificationManager is unavailable or
     * channel creation fails.
     */
    fun ensureChannels(context: Context) {
        // Scheduler install runs before and outside the try. It happens even when the notification
        // service is missing, and its exceptions are not caught here.
        ReminderScheduler.install(context)
        NagScheduler.install(context)

        try {
            // `as?` yields null instead of throwing on a missing service, and the `return` inside
            // `run` leaves ensureChannels entirely.
            val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                ?: run {
                    Log.w(TAG, "ensureChannels skipped: notification service unavailable")
                    return
                }
            val reminderChannel =
                NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH).apply {
                    description = CHANNEL_DESC
                    enableVibration(true)
                }
            // For an existing channel id, Android only updates name and description. Importance
            // and vibration stay as first created or as the user set them, so changing them here
            // does not reach existing installs.
            mgr.createNotificationChannel(reminderChannel)

            // Low importance so it sits quietly in the shade and never beeps/pops.
            val ongoingChannel =
                NotificationChannel(ONGOING_CHANNEL_ID, ONGOING_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW).apply {
                    description = ONGOING_CHANNEL_DESC
                    enableVibration(false)
                    setShowBadge(false)
                }
            mgr.createNotificationChannel(ongoingChannel)
        } catch (e: Throwable) {
            Log.w(TAG, "ensureChannels failed", e)
        }
    }

    /**
     * Whether the app can actually post notifications. Returns false if the check
     * itself fails. Never throws.
     */
    fun canPostNotifications(context: Context): Boolean {
        return try {
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        } catch (e: Throwable) {
            Log.w(TAG, "areNotificationsEnabled failed", e)
            false
        }
    }

    /**
     * Build the task reminder notification.
     *
     * Small icon: ic_notify
     * Color: 0xFFA93B2F
     * Title: task.title
     * Content: task.note if non-empty, else DEFAULT_CONTENT
     * BigTextStyle: allows long text to wrap in notification
     * Priority: HIGH
     * Category: REMINDER
     * AutoCancel: true (clears on tap)
     * Vibration: beat pattern
     * ContentIntent: opens MainActivity with the task id and nag slot 0
     */
    fun buildTask(context: Context, task: Task): Notification {
        // Only a truly empty note falls back; a whitespace-only note is shown as it is.
        val contentText = if (task.note.isNotEmpty()) task.note else DEFAULT_CONTENT
        // ReminderIds.NONE (-1) for ids outside the task band; the notification is still built
        // with that request code.
        val reqCode = ReminderIds.taskRequestCode(task.id)

        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notify)
            .setColor(0xFFA93B2F.toInt())
            .setContentTitle(task.title)
            .setContentText(contentText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(contentText))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setVibrate(VIBRATION)
            .setContentIntent(contentIntent(context, reqCode, task.id, 0))
            .build()
    }

    /**
     * Build a nag notification. Same body as [buildTask] but the title is "任务催促",
     * the text is the task title plus a suffix, and the ContentIntent carries [slot]:
     * - Slot 3: "标题 还没完成（第 3 次提醒）"
     * - Otherwise: "标题 还没完成"
     */
    fun buildNag(context: Context, task: Task, slot: Int): Notification {
        // Only slot 3 gets the counted suffix; every other slot value, including ones
        // nagRequestCode rejects, gets the plain text.
        val titleText = if (slot == ReminderIds.NAG_SLOT_3) {
            "${task.title}$NAG_SUFFIX_3"
        } else {
            "${task.title}$NAG_SUFFIX"
        }
        // NONE (-1) when the slot is not 2 or 3 or the id is outside the nag band.
        val reqCode = ReminderIds.nagRequestCode(task.id, slot)

        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notify)
            .setColor(0xFFA93B2F.toInt())
            .setContentTitle(NAG_TITLE)
            .setContentText(titleText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(titleText))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setVibrate(VIBRATION)
            .setContentIntent(contentIntent(context, reqCode, task.id, slot))
            .build()
    }

    /**
     * Post a notification via [NotificationManagerCompat].
     *
     * Returns false for a negative id or if posting throws (the error is logged);
     * true if posted.
     */
    fun post(context: Context, id: Int, notification: Notification): Boolean {
        // Rejects ReminderIds.NONE (-1), so a failed id mapping never posts.
        if (id < 0) return false
        return try {
            val nm = NotificationManagerCompat.from(context)
            // Posting again with the same id replaces the shown notification instead of adding a
            // second one.
            nm.notify(id, notification)
            true
        } catch (e: Throwable) {
            Log.w(TAG, "notify failed: id=$id", e)
            false
        }
    }

    /**
     * Build the ContentIntent (PendingIntent) for a notification: opens MainActivity
     * carrying the task id and the nag slot (0 for a plain reminder).
     *
     * If the intent creation fails, returns null and the notification simply has no
     * tap-intent.
     */
    private fun contentIntent(context: Context, requestCode: Int, taskId: Long, nagSlot: Int): PendingIntent? {
        return try {
            val intent =
                Intent(context, MainActivity::class.java).apply {
                    // NEW_TASK allows starting from a non-Activity context. SINGLE_TOP hands the
                    // extras to an already-top MainActivity through onNewIntent instead of
                    // stacking a copy.
                    flags =
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                    putExtra(ReminderIds.EXTRA_TASK_ID, taskId)
                    putExtra(ReminderIds.EXTRA_NAG_SLOT, nagSlot)
                }
            // PendingIntents match on request code and intent but ignore extras, so distinct
            // request codes keep reminders from sharing one intent. UPDATE_CURRENT refreshes the
            // extras of a matching one, and IMMUTABLE is required when targeting Android 12 or
            // later.
            PendingIntent.getActivity(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        } catch (e: Throwable) {
            Log.w(TAG, "content intent failed: id=$requestCode", e)
            null
        }
    }
}
