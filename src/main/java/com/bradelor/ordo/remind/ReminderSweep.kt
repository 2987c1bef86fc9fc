/*
 * Keeps task, habit and anniversary alarms in line with stored data through a daily pass and a
 * repair pass. run reschedules everything and then books the next pass at the time nextSweepAt
 * picks. rescheduleAll clears leftover reminder ids on tasks that no longer need an alarm, and
 * re-syncs reminder and nag alarms for the rest. heal re-syncs only tasks whose request code has
 * no live alarm. Both then sweep habits and anniversaries, and failures are logged, not thrown.
 */
package com.bradelor.ordo.remind

import android.content.Context
import android.util.Log

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.model.Task

/**
 * 兜底扫描。两件事：
 *  1. 每天凌晨 00:05 重排近期 task 的提醒，并顺带扫描习惯/纪念日。
 *  2. [heal]：检查近未来待提醒是否都挂上了 alarm，没有就补挂，再扫描习惯/纪念日。
 *
 * habit/anniv 的 scheduler.sweep 在 runCatching 里隔离，一个失败不影响另一个。
 */
object ReminderSweep {

    private const val TAG = "[Reminder]"
    private const val SWEEP_HOUR = 0
    private const val SWEEP_MINUTE = 5
    private const val RESCHEDULE_DAYS = 2L // rescheduleAll 看未来多少天
    private const val HEAL_HORIZON_MS = 12L * 3600_000 // heal 向后查看的时长

    /** 当前时刻之后的下一个 00:05；今天的已过则取明天的。 */
    fun nextSweepAt(now: Long): Long {
        // Example: at 23:00 today's 00:05 has passed, so tomorrow's is returned; at 00:03 today's
        // is returned. At exactly 00:05 the strict comparison picks tomorrow.
        val today = Dates.startOfDay(now)
        val tonightSweep = Dates.dayAt(today, SWEEP_HOUR, SWEEP_MINUTE)
        return if (tonightSweep > now) tonightSweep else {
            Dates.dayAt(Dates.addDays(today, 1), SWEEP_HOUR, SWEEP_MINUTE)
        }
    }

    fun ensureScheduled(context: Context, now: Long) {
        // A failed booking is only logged and not retried here.
        if (!ReminderScheduler.scheduleSweep(context, nextSweepAt(now))) {
            Log.w(TAG, "sweep schedule failed")
        }
    }

    /** 扫描触发：重排全部 + 排下一次扫描。 */
    suspend fun run(context: Context, now: Long) {
        // Rescheduling runs first, so the next pass is booked even when rescheduling fails,
        // because its errors are caught.
        rescheduleAll(context, now)
        ensureScheduled(context, now)
    }

    /** 重排未来 [RESCHEDULE_DAYS] 天内所有 task 的提醒（并同步 NagScheduler 的催办），
     *  再扫描全部习惯与纪念日；习惯/纪念日各自走 runCatching 隔离。 */
    suspend fun rescheduleAll(context: Context, now: Long) {
        runCatching {
        val from = Dates.startOfDay(now)
        // The window starts at the start of today, so tasks due earlier today are included.
        val tasks = ServiceLocator.repo.queryByRange(from, Dates.addDays(from, RESCHEDULE_DAYS))
        var scheduled = 0
        var cleared = 0
        tasks.forEach { task ->
            if (task.done || task.remindMinutes < 0 || task.dueAt <= 0) {
                if (clearIfStale(task)) cleared++
                return@forEach
            }
            // A trigger time equal to now also counts as passed.
            if (ReminderScheduler.resolveTriggerAt(task) <= now) {
                // 触发时间已过：不再排提醒，只清掉残留 reminderId
                if (clearIfStale(task)) cleared++
                return@forEach
            }
            val result = ReminderScheduler.syncTask(context, task, now)
            if (result.ok) scheduled++
            // 同步该任务的催办 alarm。
            NagScheduler.syncTask(context, ServiceLocator.repo, task, now)
        }
        Log.i(TAG, "reschedule tasks=${tasks.size} scheduled=$scheduled cleared=$cleared")
        // 习惯与纪念日各自 catch，一个失败不影响另一个。
        runCatching { HabitScheduler.sweep(context, now) }
            .onFailure { Log.w(TAG, "habit sweep failed", it) }
        runCatching { AnnivScheduler.sweep(context, now) }
            .onFailure { Log.w(TAG, "anniv sweep failed", it) }
        }.onFailure { Log.w(TAG, "rescheduleAll failed", it) }
    }

    /** 自愈：近未来仍 pending 却没挂 alarm 的 task → 补挂，再扫描习惯与纪念日。 */
    suspend fun heal(context: Context, now: Long) {
        runCatching {
        // Unlike rescheduleAll, this window starts at now and not at the start of the day.
        val tasks = ServiceLocator.repo.queryByRange(now, now + HEAL_HORIZON_MS)
        var restored = 0
        tasks.forEach { task ->
            if (task.done || task.remindMinutes < 0 || task.dueAt <= 0) return@forEach
            val code = ReminderIds.taskRequestCode(task.id)
            if (code == ReminderIds.NONE) return@forEach
            // Only tasks without an alarm are re-synced; nag alarms are left alone.
            if (ReminderScheduler.isScheduled(context, code)) return@forEach
            val result = ReminderScheduler.syncTask(context, task, now)
            if (result.ok) restored++
        }
        if (restored > 0) Log.i(TAG, "heal restored=$restored")
        // 习惯与纪念日各自 catch，一个失败不影响另一个。
        runCatching { HabitScheduler.sweep(context, now) }
            .onFailure { Log.w(TAG, "heal habit sweep failed", it) }
        runCatching { AnnivScheduler.sweep(context, now) }
            .onFailure { Log.w(TAG, "heal anniv sweep failed", it) }
        }.onFailure { Log.w(TAG, "heal failed", it) }
    }

    /** 清 stale reminderId；返回是否已清除。 */
    private suspend fun clearIfStale(task: Task): Boolean {
        // A negative id is already clear, so it returns false and is not counted.
        if (task.reminderId < 0) return false
        return runCatching { ServiceLocator.repo.setReminderId(task.id, -1) }
            .onFailure { Log.w(TAG, "clear stale failed: task=${task.id}", it) }
            .isSuccess
    }
}
