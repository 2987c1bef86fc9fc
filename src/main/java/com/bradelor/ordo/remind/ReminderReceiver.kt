/*
 * Receives a scheduled alarm broadcast whose "id" extra is a unified reminder id, keeps the
 * receiver alive with goAsync, and handles it on an IO coroutine. ReminderIds derives a family
 * from the id and handle routes on it. Task and nag alarms cancel themselves, reload the task from
 * the repository and post a notification only when the task still qualifies and permission exists.
 * Other families go to their own schedulers, and sweep alarms rerun ReminderSweep. The task path
 * then resets the task's stored reminderId to -1 only when it still equals the fired id.
 */
package com.bradelor.ordo.remind

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.model.Task
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 单一定时提醒 Receiver。
 *
 * 读取 extras 中的统一 reminderId，再按 family 分发：TASK 查 Task 表发通知，HABIT 转发给 HabitScheduler。
 *
 * goAsync 保持 Receiver 存活，直到 handle 结束。
 */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getIntExtra("id", -1)
        // -1 is the default for a missing extra, so such broadcasts are dropped before goAsync is
        // taken.
        if (id == -1) return
        val appContext = context.applicationContext
        // The coroutine gets its own copy, since onReceive returns before handle runs.
        val readIntent = Intent(intent)
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                handle(appContext, readIntent)
            } catch (t: Throwable) {
                Log.w(TAG, "handle failed: id=$id", t)
            } finally {
                // Finishing in finally releases the broadcast even when handle throws.
                pending.finish()
            }
        }
    }

    private suspend fun handle(context: Context, intent: Intent) {
        val id = intent.getIntExtra("id", -1)
        when (ReminderIds.familyOf(id)) {
            ReminderIds.Family.TASK -> handleTask(context, id)
            ReminderIds.Family.NAG -> handleNag(context, id)
            ReminderIds.Family.HABIT -> HabitScheduler.handleFired(context, id)
            ReminderIds.Family.ANNIV -> AnnivScheduler.handleFired(context, intent)
            ReminderIds.Family.FOCUS -> FocusScheduler.handleFired(context, intent)
            ReminderIds.Family.SWEEP -> {
                // The sweep alarm cancels its own id before the sweep runs.
                ReminderScheduler.cancelById(context, id)
                ReminderSweep.run(context, System.currentTimeMillis())
            }
            else -> Log.i(TAG, "ignore reminder id=$id (unknown family)")
        }
    }

    private suspend fun handleTask(context: Context, id: Int) {
        val taskId = ReminderIds.taskIdOf(id)
        // A non-positive task id cannot be looked up, so nothing is cancelled or cleared.
        if (taskId <= 0L) return
        // 1. 取消当前 reminderId
        ReminderScheduler.cancelById(context, id)
        // 2. 查任务
        val task = ServiceLocator.repo.queryById(taskId) ?: run {
            // 任务被删除：直接丢弃这条闹钟
            Log.i(TAG, "task gone, drop reminder id=$id")
            return
        }
        // 3. 校验：未完成、提醒分钟仍 >= 0、有截止时间
        if (!isTaskReminderValid(task)) {
            // 已失效，但当前 reminderId 字段（若是这条 id）应清空
            clearBookkeeping(task, id)
            return
        }
        // 4. 发通知；无通知权限时只记录日志，闹钟照样消费
        if (Notify.canPostNotifications(context)) {
            Notify.post(context, id, Notify.buildTask(context, task))
        } else {
            Log.i(TAG, "notification disabled, consume alarm id=$id")
        }
        // 5. 清理 reminderId 记录
        clearBookkeeping(task, id)
    }

    private suspend fun handleNag(context: Context, id: Int) {
        val slot = ReminderIds.nagSlotOf(id)
        val taskId = ReminderIds.nagTaskIdOf(id)
        if (slot == 0 || taskId <= 0L) return

        ReminderScheduler.cancelById(context, id)
        val task = ServiceLocator.repo.queryById(taskId) ?: return
        // Nags need an unfinished task with positive nagMinutes and a deadline; this path never
        // clears reminderId.
        if (task.done || task.nagMinutes <= 0 || task.dueAt <= 0L) return

        // 有通知权限时才发催促通知
        if (Notify.canPostNotifications(context)) {
            Notify.post(context, id, Notify.buildNag(context, task, slot))
        }
    }

    private fun isTaskReminderValid(task: Task): Boolean {
        if (task.done) return false
        // 提醒分钟为负则无效
        if (task.remindMinutes < 0) return false
        // For example, done=false, remindMinutes=0 and dueAt=0 give false because no deadline
        // exists.
        return task.dueAt > 0
    }

    /** 仅当 task.reminderId 仍是这条 id 时，清空它 */
    private suspend fun clearBookkeeping(task: Task, firedId: Int) {
        // If the task was rescheduled after this alarm, its newer reminderId is left untouched.
        if (task.reminderId != firedId) return
        try {
            ServiceLocator.repo.setReminderId(task.id, -1)
        } catch (t: Throwable) {
            // 仅记账：失败只记录日志
            Log.w(TAG, "clear reminder id failed: task=${task.id}", t)
        }
    }

    private companion object { const val TAG = "[Reminder]" }
}
