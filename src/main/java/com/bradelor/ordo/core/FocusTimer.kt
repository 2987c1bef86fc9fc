package com.bradelor.ordo.core

import kotlinx.coroutines.CompletableDeferred

/**
 * 专注计时器核心。
 *
 * 生命周期：恢复 → 启动 → 暂停/继续 → 完成/主动放弃 → 重置。
 * 持久化：状态变更写 [FocusHost.saveLive]，结束时 [FocusHost.clearLive]。
 * 计时口径：[FocusLive.startAt]/[FocusLive.endAt]/[FocusLive.remainMs] 共同决定当前状态。
 *
 * 到点结算是幂等的——[onTick] 和 [reconcile] 都可能触发结算，
 * insert 前先查重，不会出现双重入账。
 */
class FocusTimer(private val host: FocusHost) {

    /** 当前生命周期快照。 */
    private var live: FocusLive = createIdleLive(0L, 25)

    /** 快照回调；null 表示当前不监听。 */
    private var listener: ((FocusTick) -> Unit)? = null

    /** 进行中的到点结算；并发进入 [settle] 的调用会 await 它。 */
    private var closingTask: CompletableDeferred<Unit>? = null

    /** 当前生命周期快照。 */
    val current: FocusLive
        get() = live

    /** 当前状态字面量。 */
    fun state(): String = live.state

    /** 以 [now] 为参考的剩余毫秒数。 */
    fun remainMs(now: Long): Long = remainMsOf(live, now)

    /** 以 [now] 为参考的已专注毫秒数。 */
    fun elapsedMs(now: Long): Long = elapsedMsOf(live, now)

    /** 当前任务 ID。 */
    fun taskId(): Long = live.taskId

    /** 当前计划分钟数。 */
    fun planMinutes(): Int = live.planMinutes

    /** 注册快照回调；传 null 取消监听。 */
    fun setListener(cb: ((FocusTick) -> Unit)?) { listener = cb }

    /**
     * 开始专注。
     *
     * @param taskId  绑定任务
     * @param minutes 计划分钟，会被 [clampMinutes] 限幅
     * @param now     起点时间
     *
     * 流程：结算已到点的会话 → 校验状态 → 参数限幅 → 构造运行态 → 发布提醒 → 写 [saveLive]。
     * 返回 [FocusActionResult.ok] 为 true 表示启动成功。
     */
    suspend fun start(taskId: Long, minutes: Int, now: Long): FocusActionResult {
        return try {
            settle(now, false)
            // Both this state check and canTransit must pass before starting.
            if (live.state != "idle" && live.state != "finished" && live.state != "abandoned") {
                return failed("start rejected: state=${live.state}")
            }
            if (!canTransit(live.state, "running")) return failed("start rejected: state=${live.state}")
            val safeMinutes = clampMinutes(minutes)
            val end = naturalEndAt(now, 0L, safeMinutes)
            live = createIdleLive(taskId, safeMinutes).copy(
                state = "running",
                startAt = now,
                endAt = end,
                runningSince = now,
            )
            // The reminder is published before saving, so the persisted snapshot carries its ID;
            // if publishing fails, notifyEnabled stays false and settleExpired sends the
            // completion notice itself.
            live = scheduleReminder(live, now)
            saveLive(live)
            succeeded(live.state)
        } catch (t: Throwable) {
            failed("start failed: ${t.message}")
        }
    }

    /**
     * 暂停专注。
     *
     * 流程：校验 → 记录当前剩余毫秒到 [FocusLive.remainMs] → 写 [saveLive]。
     * 暂停时取消提醒。
     */
    suspend fun pause(now: Long): FocusActionResult {
        return try {
            settle(now, false)
            if (!canTransit(live.state, "paused")) return failed("pause rejected: state=${live.state}")
            val before = live
            val elapsed = elapsedMsOf(before, now)
            val remain = remainMsOf(before, now)
            val paused = before.copy(
                state = "paused",
                endAt = 0L,
                remainMs = remain,
                accruedMs = elapsed,
                runningSince = 0L,
                reminderId = -1,
                notifyEnabled = false,
            )
            live = paused
            saveLive(paused)
            // The paused copy has reminderId -1, so the old ID must come from the snapshot taken
            // before the change.
            if (before.reminderId >= 0) host.cancelReminder(before.reminderId)
            succeeded(paused.state)
        } catch (t: Throwable) {
            failed("pause failed: ${t.message}")
        }
    }

    /**
     * 继续专注。
     *
     * 已在运行时直接返回成功；暂停时消费 `remain_ms` 重建 `end_at`，无剩余时间则拒绝。
     */
    suspend fun resume(now: Long): FocusActionResult {
        return try {
            settle(now, false)
            if (!canTransit(live.state, "running")) return failed("resume rejected: state=${live.state}")
            // Already running counts as success and leaves endAt and the reminder untouched.
            if (live.state == "running") return succeeded(live.state)
            if (live.remainMs <= 0) return failed("resume rejected: no remaining")
            // For example, remainMs 600_000 resumed at now 1_000_000 gives endAt 1_600_000.
            val end = now + live.remainMs
            val resumed = live.copy(
                state = "running",
                endAt = end,
                remainMs = 0L,
                runningSince = now,
            )
            live = resumed
            live = scheduleReminder(live, now)
            saveLive(live)
            succeeded(live.state)
        } catch (t: Throwable) {
            failed("resume failed: ${t.message}")
        }
    }

    /**
     * 主动放弃：按已运行时长记录一条历史，再清空当前会话。
     *
     * - 实际分钟 >= 1：`completed = false`，`actual = actualMinutes(elapsed, plan)` → 插入；
     * - 实际分钟 < 1：不记录，直接结束；
     *
     * 返回 `message` 为「已记录 N 分钟」、「记录失败」或「专注不足 1 分钟，未记录」。
     */
    suspend fun abandon(now: Long): FocusActionResult {
        return try {
            settle(now, false)
            if (!canTransit(live.state, "abandoned")) return failed("abandon rejected: state=${live.state}")
            val startedFrom = live
            val elapsed = elapsedMsOf(startedFrom, now)
            val ok: Boolean
            val message: String
            val partialMinutes = actualMinutes(elapsed, startedFrom.planMinutes)
            // Under one minute is still ok=true; only the history row is skipped.
            if (partialMinutes < 1) {
                ok = true
                message = "专注不足 1 分钟，未记录"
            } else {
                val inserted = host.insertSession(
                    FocusRecord(
                        taskId = startedFrom.taskId,
                        minutes = partialMinutes,
                        planMinutes = startedFrom.planMinutes,
                        completed = false,
                        startAt = startedFrom.startAt,
                        endAt = now,
                        reminderId = startedFrom.reminderId,
                    ),
                )
                ok = inserted > 0L
                message = if (ok) "已记录 $partialMinutes 分钟" else "记录失败"
            }
            // In memory the abandoned snapshot stays readable, but the persisted copy is removed
            // just below.
            live = startedFrom.copy(
                state = "abandoned",
                endAt = now,
                remainMs = 0L,
                accruedMs = elapsed,
                runningSince = 0L,
                reminderId = -1,
                notifyEnabled = false,
            )
            clearLive()
            if (startedFrom.reminderId >= 0) host.cancelReminder(startedFrom.reminderId)
            // ok can be false here while the state is still abandoned: the session ends even if
            // the history insert fails.
            FocusActionResult(ok, live.state, message)
        } catch (t: Throwable) {
            failed("abandon failed: ${t.message}")
        }
    }

    /**
     * 打开应用时调用：若运行中的会话已到点，结算为一条完成记录并清空。
     * 空闲/暂停/未到点状态无副作用；insert 前查重，多次调用不会重复入账。
     */
    suspend fun reconcile(now: Long) { runCatching { settle(now, false) } }

    /**
     * 每次 Tick 调用：检查是否到点，若到则结算，并返回最新快照。
     */
    suspend fun onTick(now: Long): FocusTick {
        // Settlement errors are swallowed so a tick always returns a snapshot; on expiry the
        // listener fires once in settleExpired and again here.
        runCatching { settle(now, true) }
        notifyListener(now)
        return snapshot(live, now)
    }

    /** 重置为空闲；运行中或暂停时不生效。不写历史、不取消提醒。 */
    fun reset() {
        // Reset is ignored while a session is running or paused, so it cannot drop an active one.
        if (live.state != "running" && live.state != "paused") {
            live = createIdleLive(live.taskId, live.planMinutes)
            clearLive()
        }
    }

    /**
     * 进程被杀后应用重新启动：从 live 恢复任务状态。
     *
     * - 暂停：直接恢复，remain 不小于 0、end=0；
     * - 运行且未到点：直接恢复；
     * - 运行且已到点：标记为完成，并补写一条历史后清空。
     */
    suspend fun restore(now: Long) {
        try {
            val restored = host.loadLive()
            if (restored.isNullOrEmpty()) return
            val raw = decodeLive(restored)
            // An undecodable snapshot is discarded so it is not read again on the next start.
            if (raw == null) { clearLive(); return }
            if (raw.state == "paused") {
                // A negative remainder is clamped to 0, which resume later rejects.
                live = raw.copy(endAt = 0L, remainMs = if (raw.remainMs > 0L) raw.remainMs else 0L, runningSince = 0L)
                return
            }
            // A non-paused snapshot whose end is still ahead is restored unchanged, including its
            // reminder ID.
            if (raw.endAt > now) {
                live = raw
                return
            }
            // Otherwise the session is treated as finished; for a 25-minute plan elapsedMs becomes
            // 1_500_000.
            live = createIdleLive(raw.taskId, raw.planMinutes).copy(
                state = "finished",
                startAt = raw.startAt,
                endAt = raw.endAt,
                accruedMs = raw.planMinutes * 60_000L,
            )
            persistExpired(raw)
        } catch (t: Throwable) {
        }
    }

    // ── 内部 helper ──

    /**
     * 到点结算入口。幂等：insert 前查重，并用 [closingTask] 串行化并发调用。
     */
    private suspend fun settle(now: Long, fromTick: Boolean) {
        val pending = closingTask
        // A caller arriving while a settlement is in flight waits for it and returns without
        // re-checking, because that settlement has already moved the live state out of running.
        if (pending != null) { pending.await(); return }
        if (live.state != "running") return
        if (!isExpired(live, now)) return
        val ready = CompletableDeferred<Unit>()
        closingTask = ready
        try {
            settleExpired(live, now, fromTick)
        } finally {
            // The slot is cleared before completing, inside finally, so waiters are released even
            // when settleExpired throws.
            closingTask = null
            ready.complete(Unit)
        }
    }

    private suspend fun settleExpired(expired: FocusLive, now: Long, fromTick: Boolean) {
        // Credited minutes always equal the plan, however late the expiry is noticed.
        val inserted = FocusRecord(
            taskId = expired.taskId,
            minutes = expired.planMinutes,
            planMinutes = expired.planMinutes,
            completed = true,
            startAt = expired.startAt,
            endAt = expired.endAt,
            reminderId = expired.reminderId,
        )
        // Lookup by task ID plus start time is what makes settlement idempotent across onTick,
        // reconcile and restore; the same session is never inserted twice.
        val existing = host.existsSession(inserted.taskId, inserted.startAt)
        if (!existing) {
            val rowId = host.insertSession(inserted)
            // rowId <= 0 表示插入被拒绝，只记录下来。
            if (rowId <= 0L) logRejectedRow(inserted)
        }
        live = createIdleLive(expired.taskId, expired.planMinutes).copy(
            state = "finished",
            startAt = expired.startAt,
            endAt = expired.endAt,
            accruedMs = expired.planMinutes * 60_000L,
        )
        clearLive()
        if (expired.reminderId >= 0) host.cancelReminder(expired.reminderId)
        // 已发布系统提醒且非 Tick 触发时，不再额外发完成通知。
        if (fromTick || !expired.notifyEnabled) {
            val title = host.taskTitle(expired.taskId).orEmpty()
            val today = host.todayMinutes(now)
            host.notifyDone(title, expired.planMinutes, today)
        }
        notifyListener(now)
    }

    /** 把恢复时发现的已到点会话补写为一条完成记录（查重），无论成败都清空 live。 */
    private suspend fun persistExpired(parsed: FocusLive) {
        try {
            if (!host.existsSession(parsed.taskId, parsed.startAt)) {
                host.insertSession(
                    FocusRecord(
                        taskId = parsed.taskId,
                        minutes = parsed.planMinutes,
                        planMinutes = parsed.planMinutes,
                        completed = true,
                        startAt = parsed.startAt,
                        endAt = parsed.endAt,
                        reminderId = parsed.reminderId,
                    ),
                )
            }
        } finally {
            // Cleared in finally so a failing lookup or insert cannot leave an expired snapshot to
            // be restored again.
            clearLive()
        }
    }

    /**
     * 提醒：取消旧 ID → 重新 publish。
     *
     * 发布失败或出错时清空提醒 ID，不抛出。
     */
    private suspend fun scheduleReminder(target: FocusLive, now: Long): FocusLive {
        // The old ID is cancelled first so at most one reminder for this session is outstanding.
        if (target.reminderId >= 0) host.cancelReminder(target.reminderId)
        return runCatching {
            val title = host.taskTitle(target.taskId).orEmpty()
            val result = host.publishReminder(title, target.planMinutes, target.endAt, now)
            if (result.ok) target.copy(reminderId = result.reminderId, notifyEnabled = true)
            else target.copy(reminderId = -1, notifyEnabled = false)
        }.getOrElse {
            target.copy(reminderId = -1, notifyEnabled = false)
        }
    }

    private fun notifyListener(now: Long) {
        val cb = listener ?: return
        // Listener exceptions are swallowed so they cannot break a timer action.
        runCatching { cb(snapshot(live, now)) }
    }

    private fun saveLive(target: FocusLive) {
        // Persistence failures are ignored; the in-memory live value remains what the timer acts
        // on.
        runCatching { host.saveLive(encodeLive(target)) }
    }

    private fun clearLive() {
        runCatching { host.clearLive() }
    }

    private fun logRejectedRow(rec: FocusRecord) {
        lastReject = "insert rejected: taskId=${rec.taskId} startAt=${rec.startAt}"
    }

    private fun succeeded(state: String): FocusActionResult =
        FocusActionResult(true, state, "")

    private fun failed(message: String): FocusActionResult =
        FocusActionResult(false, live.state, message)

    // ── 单例 ──

    companion object {
        @Volatile private var instance: FocusTimer? = null

        /**
         * 幂等安装——第一次以 [host] 创建实例，后续复用。
         *
         * 用双重检查 + [synchronized] 而不是 [lazy]：[host] 是构造参数，经 lazy 没法注入。
         */
        fun install(host: FocusHost): FocusTimer =
            instance ?: synchronized(this) {
                // The second check runs under the lock; a host passed after the first install is
                // ignored.
                instance ?: FocusTimer(host).also { instance = it }
            }

        /** 拿不到实例时返回 null——调用方需提前 [install]。 */
        fun peek(): FocusTimer? = instance

        /** 最近一次 insert 被拒绝时的说明；没有时为 ""。 */
        @Volatile var lastReject: String = ""
    }
}
