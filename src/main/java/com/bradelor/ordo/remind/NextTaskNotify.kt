/*
 * Keeps one ongoing notification that shows the earliest upcoming task, in step with the settings,
 * the notification permission and the stored tasks. Both refresh and refreshNow end in sync on a
 * background coroutine scope. refresh cancels any waiting job and delays 300 ms, so a burst of
 * calls becomes a single sync. refreshNow cancels the waiting job and syncs at once. sync either
 * posts the notification that build makes under NOTIFY_ID or cancels it. The notification carries
 * a tap intent to the main screen and two broadcast buttons, each carrying the task id.
 */
package com.bradelor.ordo.remind

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.bradelor.ordo.MainActivity
import com.bradelor.ordo.NextTaskReceiver
import com.bradelor.ordo.R
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.UiPrefs
import com.bradelor.ordo.core.nextTaskOf
import com.bradelor.ordo.core.nextTaskTimeText
import com.bradelor.ordo.model.Task
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 在通知栏显示/更新「下一条任务」常驻通知。
 *
 * 规则：
 *  - 仅当设置 nextTaskOngoing 开启且通知权限已授权时才显示；
 *  - 显示最早那条任务 —— 用 core.nextTaskOf 选出；
 *  - 正文 = 该任务标题，副行 = core.nextTaskTimeText。
 *
 * 由 NextTaskWatcher 观察 tasks 表变更触发 refresh。
 */
object NextTaskNotify {

    /** 固定 id。 */
    const val NOTIFY_ID = 700000001
    private const val TAG = "[NextTaskNotify]"
    /**
     * Each PendingIntent gets its own request code, so the three intents stay separate and never
     * replace each other.
     */
    private const val REQ_COMPLETE = 1
    private const val REQ_TOMORROW = 2
    private const val REQ_OPEN = 3

    /** 防抖：把短时间内的多次刷新合并成最后一次重算。 */
    private const val DEBOUNCE_MS = 300L

    /**
     * SupervisorJob keeps the scope alive if one launched job fails. IO suits the database read
     * inside sync.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The debounced job that is still waiting. It is read and replaced only under lock.
     */
    private var pending: Job? = null
    private val lock = Any()

    /** 防抖刷新。 */
    fun refresh(context: Context) {
        val app = context.applicationContext
        // The lock makes cancel-and-replace one atomic step, so two threads calling at once cannot
        // both leave a job running.
        synchronized(lock) {
            pending?.cancel()
            // Example: calls at 0, 100 and 250 ms each cancel the job before them, so only the
            // last one runs sync, at about 550 ms.
            pending = scope.launch {
                delay(DEBOUNCE_MS)
                sync(app)
            }
        }
    }

    /** 立即刷新，不防抖。 */
    fun refreshNow(context: Context) {
        val app = context.applicationContext
        synchronized(lock) {
            pending?.cancel()
            pending = null
            // This job is not stored in pending, so a later refresh cannot cancel it.
            scope.launch { sync(app) }
        }
    }

    /** 可用性检查：通知关闭 / 无权限 / 无候选 → 统统取消。 */
    internal suspend fun sync(context: Context) {
        val app = context.applicationContext
        try {
            val ui: UiPrefs = ServiceLocator.settings.state.value
            // Every unavailable case cancels, so a stale notification is removed, not left on
            // screen.
            if (!ui.nextTaskOngoing) { cancel(app); return }
            if (!Notify.canPostNotifications(app)) { cancel(app); return }

            // The same now goes to nextTaskOf and build, so the chosen task and its time text
            // agree.
            val now = System.currentTimeMillis()
            val all = ServiceLocator.repo.queryAllForExport()
            val next = nextTaskOf(all, now)
            if (next == null) { cancel(app); return }
            Notify.post(app, NOTIFY_ID, build(app, next, now))
        } catch (t: Throwable) {
            Log.w(TAG, "sync failed: ${t.message}", t)
        }
    }

    fun cancel(context: Context) {
        // Cancelling by the fixed id does nothing when the notification is not showing.
        try { NotificationManagerCompat.from(context.applicationContext).cancel(NOTIFY_ID) }
        catch (t: Throwable) { Log.w(TAG, "cancel failed: ${t.message}") }
    }

    fun build(context: Context, task: Task, now: Long): Notification {
        val time = nextTaskTimeText(task, now)
        // 副行只显示时间；整段正文写进可展开的 BigText。
        val bigText = NotificationCompat.BigTextStyle()
            .bigText(task.title)
            .setSummaryText(time)
        // On Android 8 and later, the notification appears only if this channel was created
        // beforehand.
        return NotificationCompat.Builder(context, "ordo_ongoing")
            .setSmallIcon(R.drawable.ic_notify)
            .setColor(0xFFA93B2F.toInt()) // 通知头/small icon 染色
            .setContentTitle(NOTIFY_TITLE)   // 固定标题「下一条任务」
            .setContentText(task.title)      // 正文即任务标题
            .setSubText(time)                // 时间进副行
            .setStyle(bigText)               // 可展开看全文
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setContentIntent(openIntent(context, task.id))
            .addAction(0, LABEL_COMPLETE,
                actionIntent(context, task.id, ACTION_COMPLETE, REQ_COMPLETE))
            .addAction(0, LABEL_TOMORROW,
                actionIntent(context, task.id, ACTION_TOMORROW, REQ_TOMORROW))
            .build()
    }

    /** 两个快捷操作的广播 PendingIntent，各用自己的 requestCode。 */
    private fun actionIntent(context: Context, taskId: Long, action: String, requestCode: Int): PendingIntent? {
        // Returns null on failure, so the notification is still built, but that button does
        // nothing.
        return try {
            val intent = Intent(context, NextTaskReceiver::class.java).apply {
                this.action = action
                putExtra(EXTRA_TASK_ID, taskId)
            }
            // Extras do not make PendingIntents distinct. FLAG_UPDATE_CURRENT therefore rewrites
            // the task id in the existing intent to the current task.
            PendingIntent.getBroadcast(
                context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        } catch (t: Throwable) {
            Log.w(TAG, "action intent failed: $action", t)
            null
        }
    }

    private fun openIntent(context: Context, taskId: Long): PendingIntent? = try {
        val intent = Intent(context, MainActivity::class.java).apply {
            // If MainActivity is already on top, SINGLE_TOP hands it this intent instead of
            // starting a new copy.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_TASK_ID, taskId)
        }
        PendingIntent.getActivity(context, REQ_OPEN, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    } catch (t: Throwable) {
        Log.w(TAG, "open intent failed: ${t.message}", t)
        null
    }

    const val ACTION_COMPLETE = "com.bradelor.ordo.action.NEXT_TASK_COMPLETE"
    const val ACTION_TOMORROW = "com.bradelor.ordo.action.NEXT_TASK_TOMORROW"
    const val EXTRA_TASK_ID = "taskId"

    private const val LABEL_COMPLETE = "完成"
    private const val LABEL_TOMORROW = "推迟到明天"

    /** 通知的固定标题。 */
    const val NOTIFY_TITLE = "下一条任务"
}
