/*
 * Turns a task's due time and reminder offset into an AlarmManager broadcast to ReminderReceiver,
 * keyed by a request code from ReminderIds, and records that code in task.reminderId. Callers
 * normally go through syncTask. It cancels whatever alarm the task holds and clears the id. It
 * then republishes only when the task is open, has a due date, has reminders enabled and its
 * trigger is still ahead. The context-less overloads depend on install having run earlier. Cancel
 * and status lookups rebuild the same component-and-action intent, so they find alarms registered
 * under the same request code. A separate sweep alarm uses a fixed request code through the same
 * path.
 */
package com.bradelor.ordo.remind

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.model.Task

object ReminderScheduler {
    private const val TAG = "[Reminder]"
    // 触发时间须晚于 now 的最小余量
    private const val TRIGGER_GUARD_MS = 1_000L
    private const val ALL_DAY_HOUR = 9 // 全天任务：到期日 09:00 触发
    private const val MINUTE_MS = 60_000L
    /**
     * Stored in reminderId and returned in results whenever no alarm is registered; every cancel
     * path treats any negative id as nothing to cancel.
     */
    private const val INVALID_ID = -1
    /**
     * Request code of the sweep alarm, registered through the same receiver and action as task
     * reminders but with taskId 0.
     */
    private const val SWEEP_REQUEST_CODE = 700_000_000

    /**
     * Volatile so a context installed on one thread is seen by the context-less publish and
     * syncTask overloads on other threads; it stays null until install runs.
     */
    @Volatile
    private var appContext: Context? = null

    fun install(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * 单任务提醒触发时间；<0（关闭）/ 无排期（dueAt<=0）返回 0。
     */
    fun resolveTriggerAt(task: Task): Long {
        if (task.remindMinutes < 0) return 0L
        if (task.dueAt <= 0L) return 0L
        // An all-day task fires at 09:00 on its due date's day, shifted earlier by remindMinutes:
        // remindMinutes 30 gives 08:30. A timed task due at 14:00 with remindMinutes 0 fires at
        // 14:00.
        val dueMs = if (task.isAllDay) Dates.dayAt(Dates.startOfDay(task.dueAt), ALL_DAY_HOUR, 0) else task.dueAt
        return dueMs - task.remindMinutes.toLong() * MINUTE_MS
    }

    // ── 单任务 schedule / cancel ──

    /**
     * 为任务排定提醒，成功时写回 task.reminderId。
     */
    suspend fun publish(context: Context, task: Task): ReminderResult {
        // No comparison with the current time happens here, so a trigger already in the past is
        // still scheduled; syncTask filters those cases out before calling in.
        val triggerAt = resolveTriggerAt(task)
        if (triggerAt <= 0L) {
            return ReminderResult(ok = false, skipped = true, reminderId = INVALID_ID, message = "reminder not required")
        }
        val id = ReminderIds.taskRequestCode(task.id)
        if (id == INVALID_ID) {
            return ReminderResult(ok = false, skipped = false, reminderId = INVALID_ID, message = "task id out of range")
        }

        val scheduled = scheduleAlarm(context, id, triggerAt, task.id, nagSlot = 0)
        if (!scheduled) {
            return ReminderResult(ok = false, skipped = false, reminderId = INVALID_ID, message = "alarm schedule failed")
        }
        // reminderId is written only after the alarm is registered, so any failure leaves the
        // task's previous value untouched.
        task.reminderId = id
        return ReminderResult(ok = true, skipped = false, reminderId = id, message = "")
    }

    suspend fun publish(task: Task): ReminderResult {
        val ctx = appContext
        if (ctx == null) {
            Log.w(TAG, "publish skipped: application context not installed")
            return ReminderResult(ok = false, skipped = false, reminderId = INVALID_ID, message = "context not installed")
        }
        return publish(ctx, task)
    }

    /**
     * 按 task.reminderId 取消单任务提醒。reminderId < 0 时视为成功。
     */
    suspend fun cancel(context: Context, task: Task): Boolean {
        if (task.reminderId < 0) return true
        return cancelById(context, task.reminderId)
    }

    /**
     * 按 requestCode 取消已注册的提醒；reminderId < 0 时视为成功。
     */
    suspend fun cancelById(context: Context, reminderId: Int): Boolean {
        if (reminderId < 0) return true
        return try {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            if (alarmManager == null) {
                Log.w(TAG, "cancel failed: alarm service unavailable id=$reminderId")
                return false
            }
            // The lookup never creates a PendingIntent, and the method returns true even when none
            // exists under this code. Both the alarm and the PendingIntent are cancelled, so a
            // later lookup no longer finds it.
            existingPendingIntent(context, reminderId)?.let {
                alarmManager.cancel(it)
                it.cancel()
            }
            true
        } catch (error: Throwable) {
            Log.w(TAG, "cancel failed: id=$reminderId", error)
            false
        }
    }

    // ── 供应用管线消费 ──

    /**
     * 按领域规则把 task.reminderId 收敛到 resolveTriggerAt(task)；
     * 未排定或排定失败时末态保持无效 id。
     */
    suspend fun syncTask(context: Context, task: Task, now: Long): ReminderResult {
        // The old alarm is cancelled and the id cleared before any rule is checked, and the cancel
        // result is ignored, so every skipped outcome ends with reminderId at INVALID_ID.
        val previousId = task.reminderId
        if (previousId >= 0) {
            cancelById(context, previousId)
        }
        task.reminderId = INVALID_ID

        if (task.done) return skippedResult("task is done")
        if (task.remindMinutes < 0) return skippedResult("reminder disabled")
        if (task.dueAt <= 0L) return skippedResult("task has no due date")

        val triggerAt = resolveTriggerAt(task)
        // With now at 10:00:00.000, a trigger at 10:00:00.800 falls inside the 1000 ms guard and
        // is skipped, while one at 10:00:01.001 is published.
        if (triggerAt <= now + TRIGGER_GUARD_MS) return skippedResult("trigger time already passed")

        val result = publish(context, task)
        if (!result.ok && !result.skipped) {
            task.reminderId = INVALID_ID
        }
        return result
    }

    suspend fun syncTask(task: Task, now: Long): ReminderResult {
        val ctx = appContext
        // Without an installed context this overload reports a skip with ok = true, unlike
        // publish(task), which reports a failure.
        if (ctx == null) {
            Log.w(TAG, "sync skipped: application context not installed")
            return skippedResult("context not installed")
        }
        return syncTask(ctx, task, now)
    }

    fun isScheduled(context: Context, requestCode: Int): Boolean {
        // A negative code never matches a registration, and any lookup error is logged and
        // reported as not scheduled.
        if (requestCode < 0) return false
        return try {
            existingPendingIntent(context, requestCode) != null
        } catch (error: Throwable) {
            Log.w(TAG, "isScheduled failed: id=$requestCode", error)
            false
        }
    }

    // ── 诊断 / 聚合定时器 ──

    /** 从候选 id 中筛出当前仍注册的 requestCode。 */
    fun listScheduledIds(context: Context, candidates: Collection<Int>): List<Int> =
        candidates.filter { isScheduled(context, it) }

    /**
     * Performs one PendingIntent lookup per candidate through listScheduledIds.
     */
    fun countScheduled(context: Context, candidates: Collection<Int>): Int =
        listScheduledIds(context, candidates).size

    fun scheduleSweep(context: Context, triggerAt: Long): Boolean {
        if (triggerAt <= 0L) return false
        // An already registered sweep is left as it is and reported as success, so a different
        // triggerAt does not move it.
        if (isSweepScheduled(context)) return true
        return scheduleAlarm(context, SWEEP_REQUEST_CODE, triggerAt, taskId = 0L, nagSlot = 0)
    }

    fun isSweepScheduled(context: Context): Boolean =
        isScheduled(context, SWEEP_REQUEST_CODE)

    private fun skippedResult(reason: String): ReminderResult =
        ReminderResult(ok = true, skipped = true, reminderId = INVALID_ID, message = reason)

    // exact 优先，canScheduleExactAlarms 拒绝或 SecurityException → inexact 降级
    private fun scheduleAlarm(context: Context, id: Int, triggerAt: Long, taskId: Long, nagSlot: Int): Boolean {
        return try {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            if (alarmManager == null) {
                Log.w(TAG, "schedule failed: alarm service unavailable id=$id")
                return false
            }
            val pi = broadcastPendingIntent(context, id, taskId, nagSlot) ?: return false
            // setExactAndAllowWhileIdle 在 Android 12+ 对未授权 SCHEDULE_EXACT_ALARM 直接抛 SecurityException
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
                return true
            }
            try {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
            } catch (error: SecurityException) {
                Log.w(TAG, "exact alarm denied, fallback to inexact: id=$id", error)
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
            }
            true
        } catch (error: Throwable) {
            Log.w(TAG, "schedule failed: id=$id", error)
            false
        }
    }

    private fun broadcastPendingIntent(context: Context, id: Int, taskId: Long, nagSlot: Int): PendingIntent? {
        return try {
            val intent = Intent(context, ReminderReceiver::class.java).apply {
                action = "com.bradelor.ordo.action.REMIND"
                putExtra("id", id)
                putExtra("taskId", taskId)
                putExtra("nagSlot", nagSlot)
            }
            // FLAG_UPDATE_CURRENT reuses an existing PendingIntent under the same request code and
            // replaces its extras, so rescheduling a task replaces its alarm rather than adding a
            // second one.
            PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        } catch (error: Throwable) {
            Log.w(TAG, "pending intent failed: id=$id", error)
            null
        }
    }

    // 查找已存在的 PendingIntent；不存在时返回 null（不创建）。
    private fun existingPendingIntent(context: Context, id: Int): PendingIntent? {
        // Extras are left out because PendingIntent matching ignores them; the action, component
        // and request code alone identify the intents built by broadcastPendingIntent.
        val intent = Intent(context, ReminderReceiver::class.java).apply {
            action = "com.bradelor.ordo.action.REMIND"
        }
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE)
    }
}
