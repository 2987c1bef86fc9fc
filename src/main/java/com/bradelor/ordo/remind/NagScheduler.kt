/*
 * Keeps one task's follow-up reminder alarms (nag slots) in step with the system alarm service and
 * the database. syncTask first cancels the alarm ids stored on the task. It then gets the slots to
 * publish from planNagChain, trims them by how many slots other tasks still hold live, schedules
 * each slot as a broadcast alarm, and writes the resulting ids back through repo.setNag and onto
 * the task object. stop cancels the stored ids and writes -1 for both. The Context-free overloads
 * only work after install has stored appContext, the one piece of shared state.
 */
package com.bradelor.ordo.remind

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.bradelor.ordo.core.NAG_HORIZON_MS
import com.bradelor.ordo.core.NAG_SLOT_MAX
import com.bradelor.ordo.core.NAG_TRIGGER_GUARD_MS
import com.bradelor.ordo.core.NAG_VALID_GUARD
import com.bradelor.ordo.core.NagSlot
import com.bradelor.ordo.core.nagBudgetPlan
import com.bradelor.ordo.core.nagNotifyId
import com.bradelor.ordo.core.normalizeNagMinutes
import com.bradelor.ordo.core.planNagChain
import com.bradelor.ordo.data.OrdoRepository
import com.bradelor.ordo.model.Task

/**
 * 二级 / 三级提醒调度上下文包装器。
 *
 * 业务方签名 `syncTask(context, repo, task, now)` 仍可携带 [Context] 显式传入；若需走无参入口，
 * 请在 Application 初始化时调用 [install] 持有应用级 Context。
 */
object NagScheduler {

    private const val TAG = "[Nag]"

    /** 应用级 Context；通过 [install] 注入，供无 Context 入口使用。 */
    @Volatile
    private var appContext: Context? = null

    /** Application 初始化时一次性注入应用级 [Context]，供无 Context 入口使用。 */
    fun install(context: Context) {
        // Keeping the application context rather than the caller's context ties the stored
        // reference to the process lifetime, not to an Activity.
        appContext = context.applicationContext
    }

    /**
     * ok is false if any slot was rejected or failed, and published counts the alarms actually
     * set. id2 and id3 hold the slot 2 and slot 3 notify ids, or -1. reason keeps only the last
     * failure message.
     */
    data class NagSyncResult(
        val ok: Boolean,
        val published: Int,
        val id2: Int,
        val id3: Int,
        val action: String,
        val reason: String
    )

    /**
     * 以可显式传入的 [context] 重算全部槽的调度（先撤旧、再排新）+ 写回 DB。
     */
    suspend fun syncTask(
        context: Context,
        repo: OrdoRepository,
        task: Task,
        now: Long
    ): NagSyncResult {
        /**
         * Ids of zero or below never reach the planner or the alarm service; the caller gets a
         * failed result with both ids at -1.
         */
        if (task.id <= 0) {
            return NagSyncResult(false, 0, -1, -1, "off", "task id invalid")
        }
        /**
         * Any exception, including one from the repository, is logged and turned into the default
         * failed result, so callers never see a throw.
         */
        return runCatching {
            // Cancelling first also resets nagId2 and nagId3 on the task, so a slot the new plan
            // drops does not keep its old alarm.
            cancelHandles(context, task)
            // The plan is built from a copy with both handles cleared, so it treats every slot as
            // unpublished.
            val plan = planNagChain(task.copy(nagId2 = -1, nagId3 = -1), now, NAG_HORIZON_MS)

            // 按其他任务已占用的槽数裁剪待发布槽
            val toPublish = if (plan.toPublish.isNotEmpty()) {
                // The count only runs when something is to be published, because it reads every
                // task and queries the alarm service for each stored id.
                val othersInUse = countInUse(context, repo, task.id)
                // nagBudgetPlan may return fewer slots than requested, which the log line below
                // reports.
                val slotMap = nagBudgetPlan(plan.toPublish, othersInUse, NAG_VALID_GUARD, NAG_SLOT_MAX)
                if (slotMap.size < plan.toPublish.size) {
                    Log.i(TAG, "quota-guard id=${task.id} inUse=$othersInUse want=${plan.toPublish.size} got=${slotMap.size}")
                }
                slotMap
            } else plan.toPublish

            val result = publishSlots(context, task, toPublish, now)
            val normalized = normalizeNagMinutes(task.nagMinutes)
            // The database receives the ids that were actually scheduled, not the planned ones, so
            // a skipped or failed slot is stored as -1.
            repo.setNag(task.id, normalized, result.id2, result.id3)
            // Mirroring the ids onto the in-memory task lets a later stop or sync on the same
            // object cancel these alarms.
            task.nagId2 = result.id2
            task.nagId3 = result.id3
            Log.i(TAG, "sync id=${task.id} action=${plan.action} reason=${plan.reason} pub=${result.published}")
            // publishSlots always returns action "off", so the plan's action is put in here.
            result.copy(action = plan.action)
        }.onFailure { Log.w(TAG, "sync failed: id=${task.id}", it) }
            .getOrDefault(NagSyncResult(false, 0, -1, -1, "off", "sync failed"))
    }

    /** 兼容旧无-Context 入口；若未 [install] 则返回失败 [NagSyncResult]。 */
    suspend fun syncTask(repo: OrdoRepository, task: Task, now: Long): NagSyncResult {
        // Reading the volatile field once into a local means the null check and the call see the
        // same value.
        val ctx = appContext
        if (ctx == null) {
            Log.w(TAG, "sync skipped: application context not installed")
            return NagSyncResult(false, 0, -1, -1, "off", "context not installed")
        }
        return syncTask(ctx, repo, task, now)
    }

    /**
     * 停止 Nag 调度并写回 `nag_id2=-1, nag_id3=-1`。
     */
    suspend fun stop(context: Context, repo: OrdoRepository, task: Task): Boolean {
        // Invalid ids count as already stopped and return true, unlike syncTask, which reports
        // failure.
        if (task.id <= 0) return true
        return runCatching {
            var allOk = true
            // The cancel call comes before && allOk, so both cancels run even when the first one
            // fails.
            if (task.nagId3 >= 0) allOk = ReminderScheduler.cancelById(context, task.nagId3) && allOk
            if (task.nagId2 >= 0) allOk = ReminderScheduler.cancelById(context, task.nagId2) && allOk
            val normalized = normalizeNagMinutes(task.nagMinutes)
            // The database is cleared even if a cancel returned false; only an exception makes
            // stop return false.
            repo.setNag(task.id, normalized, -1, -1)
            task.nagId2 = -1
            task.nagId3 = -1
            Log.i(TAG, "stop id=${task.id} ok=$allOk")
            allOk
        }.onFailure { Log.w(TAG, "stop failed: id=${task.id}", it) }
            .getOrDefault(false)
    }

    /** 兼容旧无-Context 入口；若未 [install] 则返回失败。 */
    suspend fun stop(repo: OrdoRepository, task: Task): Boolean {
        val ctx = appContext
        if (ctx == null) {
            Log.w(TAG, "stop skipped: application context not installed")
            return false
        }
        return stop(ctx, repo, task)
    }

    /** 验证当前 slot 的 PendingIntent 是否仍在系统闹钟中。 */
    fun isScheduled(context: Context, taskId: Long, slot: Int): Boolean {
        val nid = nagNotifyId(taskId, slot)
        // NONE means no notify id could be derived for this task and slot, so there is nothing to
        // look up.
        if (nid == ReminderIds.NONE) return false
        // 委托 ReminderScheduler 的闹钟查询能力
        return ReminderScheduler.isScheduled(context, nid)
    }

    // --- 内部 ---

    private suspend fun cancelHandles(context: Context, task: Task) {
        // Cancel results are ignored here, whereas stop folds them into its return value.
        if (task.nagId3 >= 0) ReminderScheduler.cancelById(context, task.nagId3)
        if (task.nagId2 >= 0) ReminderScheduler.cancelById(context, task.nagId2)
        task.nagId2 = -1
        task.nagId3 = -1
    }

    private fun publishSlots(
        context: Context,
        task: Task,
        slots: List<NagSlot>,
        now: Long
    ): NagSyncResult {
        var allOk = true
        var reason = ""
        var id2 = -1
        var id3 = -1
        var published = 0
        for (s in slots) {
            // A slot that fires at or before now plus the guard is dropped silently; it neither
            // counts as published nor sets allOk to false.
            if (s.triggerAt <= now + NAG_TRIGGER_GUARD_MS) continue
            // NONE is the same out-of-range marker that isScheduled checks; the slot is reported
            // as a failure, and later slots are still tried.
            if (s.notifyId == ReminderIds.NONE) {
                reason = "task id out of range"
                allOk = false
                continue
            }
            val ok = scheduleAlarm(context, s.notifyId, s.triggerAt, task.id, s.slot)
            if (ok) {
                // Any slot other than NAG_SLOT_2 is recorded as id3.
                published++
                if (s.slot == ReminderIds.NAG_SLOT_2) id2 = s.notifyId else id3 = s.notifyId
            } else {
                allOk = false
                reason = "alarm schedule failed slot=${s.slot}"
                // A failure on slot 3 does not stop the loop, but a failure on slot 2 ends it.
                if (s.slot == ReminderIds.NAG_SLOT_2) break // slot2 发布失败，下一槽不再发布
            }
        }
        return NagSyncResult(allOk, published, id2, id3, "off", reason)
    }

    /** 统计全表中除 [selfId] 外的已占用 nag 槽（配额守卫）。 */
    private suspend fun countInUse(context: Context, repo: OrdoRepository, selfId: Long): Int {
        // On failure the count is 0, so the budget treats other tasks as holding no slots.
        return runCatching {
            var count = 0
            for (t in repo.queryAll()) {
                if (t.id == selfId) continue
                // Only ids whose alarm the system still reports as scheduled are counted, so ids
                // left behind in the database do not use up budget.
                if (t.nagId2 >= 0 && ReminderScheduler.isScheduled(context, t.nagId2)) count++
                if (t.nagId3 >= 0 && ReminderScheduler.isScheduled(context, t.nagId3)) count++
            }
            count
        }.onFailure { Log.w(TAG, "countInUse failed", it) }
            .getOrDefault(0)
    }

    private fun scheduleAlarm(
        context: Context,
        requestCode: Int,
        triggerAt: Long,
        taskId: Long,
        slot: Int
    ): Boolean = runCatching {
            // If the alarm service is missing or the cast fails, the method returns false without
            // throwing.
            val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                ?: return@runCatching false.also { Log.w(TAG, "schedule failed: alarm service unavailable code=$requestCode") }
            val pi = pendingIntent(context, requestCode, taskId, slot)
                ?: return@runCatching false
            // Below Android 12 (S), exact alarms need no permission check; from S onward,
            // canScheduleExactAlarms decides.
            val useExact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()
            if (useExact) {
                try {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
                    true
                } catch (e: SecurityException) {
                    // The fallback still returns true, so the caller cannot tell an inexact alarm
                    // from an exact one.
                    Log.w(TAG, "exact alarm denied, fallback to inexact: code=$requestCode", e)
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
                    true
                }
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
                true
            }
        }.getOrElse {
            Log.w(TAG, "schedule failed: code=$requestCode", it)
            false
        }

    private fun pendingIntent(context: Context, requestCode: Int, taskId: Long, slot: Int): PendingIntent? =
        runCatching {
            val intent = Intent(context, ReminderReceiver::class.java).apply {
                action = "com.bradelor.ordo.action.REMIND"
                // The request code also travels as the "id" extra, so the broadcast carries the
                // same notify id that is stored in the database.
                putExtra("id", requestCode)
                putExtra("taskId", taskId)
                putExtra("nagSlot", slot)
            }
            // The notify id is used as the request code, so scheduling the same id again matches
            // the existing PendingIntent. FLAG_UPDATE_CURRENT then refreshes its extras, and the
            // new alarm replaces the old one.
            PendingIntent.getBroadcast(
                context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }.getOrElse {
            // A null return makes scheduleAlarm report the slot as failed.
            Log.w(TAG, "pending intent failed: code=$requestCode", it)
            null
        }
}
