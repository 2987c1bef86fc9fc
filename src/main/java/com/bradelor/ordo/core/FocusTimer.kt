/*
 * Runs a focus session through the states idle, running, paused, finished and abandoned, writes
 * the live session to the host as flat JSON and turns sessions into history records. start, pause,
 * resume, abandon, reconcile and onTick each call settle first, so a running session that reached
 * its end is recorded as completed before anything else sees its state. settle stores its work in
 * closingTask so a caller that arrives during a settlement waits for it, and existsSession is
 * checked by taskId plus startAt before any completed insert. The top-level functions do the time
 * math, clamping, formatting, transition rules, record checks and JSON encoding that the class
 * relies on.
 */
package com.bradelor.ordo.core

import kotlinx.coroutines.CompletableDeferred
import kotlin.math.roundToLong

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
    private var live: FocusLive = createIdleLive(0L, FOCUS_DEFAULT_MINUTES)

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
        // Settling first turns an expired running session into finished, which the state check
        // below then lets start again; a session that is still running or paused is rejected.
        return try {
            settle(now, false)
            if (live.state != "idle" && live.state != "finished" && live.state != "abandoned") {
                return failed("start rejected: state=${live.state}")
            }
            if (!canTransit(live.state, "running")) return failed("start rejected: state=${live.state}")
            val safeMinutes = clampMinutes(minutes)
            // With no pause time the end is start plus plan: now 1_000_000 and 25 minutes give
            // endAt 2_500_000.
            val end = naturalEndAt(now, 0L, safeMinutes)
            // Starting from createIdleLive turns a non-positive taskId into 0 and clamps the plan
            // again before the running fields are filled in.
            live = createIdleLive(taskId, safeMinutes).copy(
                state = "running",
                startAt = now,
                endAt = end,
                runningSince = now,
            )
            // endAt must already be set because it is passed to publishReminder; a failed publish
            // only clears the reminder fields, so start still succeeds.
            live = scheduleReminder(live, now)
            // saveLive swallows host errors, so a failed write does not fail the start.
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
            // Only running and paused may pause; pausing an already paused session keeps the same
            // frozen accruedMs and remainMs, because both helpers return the stored values when
            // not running.
            if (!canTransit(live.state, "paused")) return failed("pause rejected: state=${live.state}")
            val before = live
            // Both values come from the snapshot taken before the change: running since 1_000_000
            // with endAt 2_500_000 and now 1_600_000 gives elapsed 600_000 and remain 900_000.
            val elapsed = elapsedMsOf(before, now)
            val remain = remainMsOf(before, now)
            val paused = before.copy(
                state = "paused",
                endAt = 0L,
                remainMs = remain,
                accruedMs = elapsed,
                runningSince = 0L,
                reminderId = FOCUS_REMIND_NONE,
                notifyEnabled = false,
            )
            // The reminder id is read from before, because the paused copy already holds
            // FOCUS_REMIND_NONE.
            live = paused
            saveLive(paused)
            // Ids of 0 or more are real reminders; FOCUS_REMIND_NONE is -1.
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
            // canTransit also passes idle, finished and abandoned here; the remainMs check below
            // is what rejects those whose remainMs is not positive.
            if (!canTransit(live.state, "running")) return failed("resume rejected: state=${live.state}")
            if (live.state == "running") return succeeded(live.state)
            if (live.remainMs <= 0) return failed("resume rejected: no remaining")
            // The end is rebuilt from the frozen remainder: remain 900_000 resumed at 5_000_000
            // gives endAt 5_900_000, and accruedMs plus the new runningSince let elapsedMsOf keep
            // counting on top of the earlier run.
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
            // Only running and paused pass; the explicit abandoned test is needed because
            // canTransit allows abandoned to stay abandoned.
            if (live.state == "abandoned" || !canTransit(live.state, "abandoned")) return failed("abandon rejected: state=${live.state}")
            val startedFrom = live
            val elapsed = elapsedMsOf(startedFrom, now)
            val ok: Boolean
            val message: String
            // Elapsed time is rounded half up: 29_999 ms gives 0 and records nothing, while 30_000
            // ms already records 1 minute.
            val partialMinutes = actualMinutes(elapsed, startedFrom.planMinutes)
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
                // A positive row id means the host stored the record; anything else reports
                // failure but the session is still ended below.
                ok = inserted > 0L
                message = if (ok) "已记录 $partialMinutes 分钟" else "记录失败"
            }
            // The abandoned state lives only in memory, since clearLive removes the stored copy
            // and decodeLive would not restore this state anyway.
            live = startedFrom.copy(
                state = "abandoned",
                endAt = now,
                remainMs = 0L,
                accruedMs = elapsed,
                runningSince = 0L,
                reminderId = FOCUS_REMIND_NONE,
                notifyEnabled = false,
            )
            clearLive()
            if (startedFrom.reminderId >= 0) host.cancelReminder(startedFrom.reminderId)
            // Built directly rather than through succeeded so the result carries the message from
            // the branch above.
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
        // fromTick true makes settleExpired always send the done notification; errors are dropped
        // so a tick still returns a snapshot.
        runCatching { settle(now, true) }
        // On the tick that settles a session the listener is called here as well as inside
        // settleExpired.
        notifyListener(now)
        return snapshot(live, now)
    }

    /** 重置为空闲；运行中或暂停时不生效。不写历史、不取消提醒。 */
    fun reset() {
        // Only idle, finished and abandoned are reset; taskId and plan are kept so the next start
        // can reuse them.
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
            // With nothing stored the in-memory session stays as it was.
            val restored = host.loadLive()
            if (restored.isNullOrEmpty()) return
            val raw = decodeLive(restored)
            // A stored value that decodeLive refuses is removed so later restores do not read it
            // again.
            if (raw == null) { clearLive(); return }
            // A paused session comes back with endAt 0 and remainMs floored at 0; no reminder is
            // scheduled for it.
            if (raw.state == "paused") {
                live = raw.copy(endAt = 0L, remainMs = if (raw.remainMs > 0L) raw.remainMs else 0L, runningSince = 0L)
                return
            }
            // A running session that is not yet due is taken as stored, including its reminder id;
            // nothing is republished.
            if (raw.endAt > now) {
                live = raw
                return
            }
            // Reached for a running session at or past its end, and also for one stored with endAt
            // 0; accruedMs is the full plan, 1_500_000 for 25 minutes.
            live = createIdleLive(raw.taskId, raw.planMinutes).copy(
                state = "finished",
                startAt = raw.startAt,
                endAt = raw.endAt,
                accruedMs = raw.planMinutes * FOCUS_MS_PER_MINUTE,
            )
            // This path inserts through persistExpired without cancelling a reminder or sending a
            // done notification.
            persistExpired(raw)
        } catch (t: Throwable) {
        }
    }

    // ── 内部 helper ──

    /**
     * 到点结算入口。幂等：insert 前查重，并用 [closingTask] 串行化并发调用。
     */
    private suspend fun settle(now: Long, fromTick: Boolean) {
        // A caller that finds a settlement in progress waits for it and returns, leaving its own
        // checks to run on the settled state.
        val pending = closingTask
        if (pending != null) { pending.await(); return }
        if (live.state != "running") return
        if (!isExpired(live, now)) return
        val ready = CompletableDeferred<Unit>()
        // The deferred is stored before the first suspension inside settleExpired, so a caller
        // arriving during the insert sees it.
        closingTask = ready
        try {
            settleExpired(live, now, fromTick)
        } finally {
            // Runs even when settleExpired throws, so waiting callers are released while the first
            // caller still gets the exception.
            closingTask = null
            ready.complete(Unit)
        }
    }

    /**
     * Records the full plan as completed with the scheduled endAt rather than now: a tick at
     * 2_503_000 for endAt 2_500_000 stores endAt 2_500_000.
     */
    private suspend fun settleExpired(expired: FocusLive, now: Long, fromTick: Boolean) {
        val inserted = FocusRecord(
            taskId = expired.taskId,
            minutes = expired.planMinutes,
            planMinutes = expired.planMinutes,
            completed = true,
            startAt = expired.startAt,
            endAt = expired.endAt,
            reminderId = expired.reminderId,
        )
        // taskId plus startAt identify the session, so a second settle or a restore of the same
        // session skips the insert.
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
            accruedMs = expired.planMinutes * FOCUS_MS_PER_MINUTE,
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
        // clearLive runs in finally even when the lookup or insert throws, and the exception then
        // reaches restore's catch.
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
            clearLive()
        }
    }

    /**
     * 提醒：取消旧 ID → 重新 publish。
     *
     * 发布失败或出错时清空提醒 ID，不抛出。
     */
    private suspend fun scheduleReminder(target: FocusLive, now: Long): FocusLive {
        // Any reminder the target already holds is cancelled first, so resuming does not leave two
        // scheduled.
        if (target.reminderId >= 0) host.cancelReminder(target.reminderId)
        return runCatching {
            val title = host.taskTitle(target.taskId).orEmpty()
            val result = host.publishReminder(title, target.planMinutes, target.endAt, now)
            // Only a successful publish sets notifyEnabled, which later decides whether
            // settleExpired sends its own done notification.
            if (result.ok) target.copy(reminderId = result.reminderId, notifyEnabled = true)
            else target.copy(reminderId = FOCUS_REMIND_NONE, notifyEnabled = false)
        }.getOrElse {
            target.copy(reminderId = FOCUS_REMIND_NONE, notifyEnabled = false)
        }
    }

    private fun notifyListener(now: Long) {
        val cb = listener ?: return
        // Listener exceptions are dropped so they never abort a tick or a settlement.
        runCatching { cb(snapshot(live, now)) }
    }

    private fun saveLive(target: FocusLive) {
        // Write errors are dropped; the in-memory live stays the state used for the rest of the
        // process.
        runCatching { host.saveLive(encodeLive(target)) }
    }

    private fun clearLive() {
        runCatching { host.clearLive() }
    }

    private fun logRejectedRow(rec: FocusRecord) {
        // Only the latest rejection is kept; each call overwrites the previous text.
        lastReject = "insert rejected: taskId=${rec.taskId} startAt=${rec.startAt}"
    }

    private fun succeeded(state: String): FocusActionResult =
        FocusActionResult(true, state, "")

    /**
     * Failures report the state as it is after the settle step.
     */
    private fun failed(message: String): FocusActionResult =
        FocusActionResult(false, live.state, message)

    // ── 单例 ──

    companion object {
        // Volatile so a thread outside the lock sees a fully built instance.
        @Volatile private var instance: FocusTimer? = null

        /**
         * 幂等安装——第一次以 [host] 创建实例，后续复用。
         *
         * 用双重检查 + [synchronized] 而不是 [lazy]：[host] 是构造参数，经 lazy 没法注入。
         */
        fun install(host: FocusHost): FocusTimer =
            instance ?: synchronized(this) {
                // Checked again inside the lock so racing callers get one instance; the host
                // passed to any later install is ignored.
                instance ?: FocusTimer(host).also { instance = it }
            }

        /** 拿不到实例时返回 null——调用方需提前 [install]。 */
        fun peek(): FocusTimer? = instance

        /** 最近一次 insert 被拒绝时的说明；没有时为 ""。 */
        @Volatile var lastReject: String = ""
    }
}

// 专注计时：上限 180 分钟
const val FOCUS_DEFAULT_MINUTES: Int = 25
/**
 * Upper bound used by clampMinutes.
 */
const val FOCUS_MAX_MINUTES: Int = 180
/**
 * Lower bound used by clampMinutes.
 */
const val FOCUS_MIN_MINUTES: Int = 1
/**
 * All presets lie inside the 1 to 180 minute range.
 */
val FOCUS_PRESETS: List<Int> = listOf(15, 25, 45)

// 计时状态
const val FOCUS_STATE_IDLE: String = "idle"
/**
 * FocusTimer compares against the same literal strings, so these values must stay equal to them.
 */
const val FOCUS_STATE_RUNNING: String = "running"
const val FOCUS_STATE_PAUSED: String = "paused"
const val FOCUS_STATE_FINISHED: String = "finished"
const val FOCUS_STATE_ABANDONED: String = "abandoned"

// 记录类型
const val FOCUS_KIND_WORK: String = "work"

/**
 * Reminder ids of 0 or more are real; this value marks no reminder.
 */
const val FOCUS_REMIND_NONE: Int = -1

/**
 * Milliseconds per minute.
 */
const val FOCUS_MS_PER_MINUTE: Long = 60_000L

/**
 * Milliseconds per second.
 */
const val FOCUS_MS_PER_SECOND: Long = 1_000L

/** 把分钟钳到 [MIN..MAX]；NaN/无穷/≤0 回落默认，非法防御。 */
fun clampMinutes(n: Double): Int {
    // Zero, negative and non-finite input fall back to 25, not to the minimum.
    if (n.isNaN() || n.isInfinite() || n <= 0) return FOCUS_DEFAULT_MINUTES
    if (n > FOCUS_MAX_MINUTES.toDouble()) return FOCUS_MAX_MINUTES
    // Rounds half up: 2.5 gives 3, and 0.4 gives 0, which the next line lifts to 1.
    val r = n.roundToLong().toInt()
    return if (r < FOCUS_MIN_MINUTES) FOCUS_MIN_MINUTES else r
}

/**
 * Int and Long input go through the Double version, so they share its rules.
 */
fun clampMinutes(n: Int): Int = clampMinutes(n.toDouble())
fun clampMinutes(n: Long): Int = clampMinutes(n.toDouble())

/** 建空闲 live 骨架；planMinutes 钳 [1..180]，taskId 非正归 0。 */
fun createIdleLive(taskId: Long, planMinutes: Int): FocusLive = FocusLive(
    taskId = if (taskId > 0L) taskId else 0L,
    planMinutes = clampMinutes(planMinutes),
)

/** running 按 endAt-now 算；paused 用冻结 remainMs；idle 满时长；其余 0。 */
fun remainMsOf(live: FocusLive, now: Long): Long = when (live.state) {
    // Negative remainders after the end are floored to 0.
    FOCUS_STATE_RUNNING -> (live.endAt - now).let { if (it > 0L) it else 0L }
    FOCUS_STATE_PAUSED -> if (live.remainMs > 0L) live.remainMs else 0L
    // An idle session shows its full plan, 25 minutes giving 1_500_000.
    FOCUS_STATE_IDLE -> (live.planMinutes.toLong() * FOCUS_MS_PER_MINUTE).let { if (it > 0L) it else 0L }
    else -> 0L
}

/** running 时 accruedMs + 自 runningSince 起的实跑时长；其它状态 accruedMs 冻结。 */
fun elapsedMsOf(live: FocusLive, now: Long): Long {
    val acc = if (live.accruedMs > 0L) live.accruedMs else 0L
    if (live.state != FOCUS_STATE_RUNNING) return acc
    // A missing runningSince counts as now, so it adds no running time.
    val since = if (live.runningSince > 0L) live.runningSince else now
    val run = now - since
    return if (run > 0L) acc + run else acc
}

/** 实际专注分钟：elapsedMs 四舍五入到分钟（.5 向上），clamp 到 [0..plan]。 */
fun actualMinutes(elapsedMs: Long, planMinutes: Int): Int {
    // The plan is clamped first so the cap below is always between 1 and 180.
    val plan = clampMinutes(planMinutes)
    if (elapsedMs <= 0L) return 0
    // Rounded half up to whole minutes: 1_530_000 ms gives 26, which the cap cuts to 25 for a 25
    // minute plan.
    val raw = (elapsedMs.toDouble() / FOCUS_MS_PER_MINUTE).roundToLong().toInt()
    if (raw <= 0) return 0
    return if (raw > plan) plan else raw
}

/** 剩余时间格式化 mm:ss，2 位补零；0 与负数归 00:00。 */
fun formatRemain(ms: Long): String {
    if (ms <= 0L) return "00:00"
    // Seconds are rounded up: 1 ms shows 00:01 and 59_001 ms shows 01:00.
    val total = (ms + FOCUS_MS_PER_SECOND - 1L) / FOCUS_MS_PER_SECOND  // 向上取整秒
    // Minutes are not capped at 59, so 180 minutes shows 180:00.
    val min = total / 60L
    val sec = total % 60L
    return pad2(min) + ":" + pad2(sec)
}

/**
 * Pads single digits to two places.
 */
private fun pad2(n: Long): String = if (n < 10L) "0$n" else n.toString()

/** int 百分比 "NN%"，钳 0..100。 */
fun progressPct(live: FocusLive, now: Long): String {
    val total = live.planMinutes.toLong() * FOCUS_MS_PER_MINUTE
    if (total <= 0L) return "0%"
    val remain = remainMsOf(live, now)
    // Progress is derived from the remainder: plan 25 with remain 900_000 gives 40%; finished and
    // abandoned give 100% and idle 0%.
    val pct = ((total - remain).toDouble() / total * 100.0).roundToLong().toInt()
    val safe = if (pct < 0) 0 else if (pct > 100) 100 else pct
    return safe.toString() + "%"
}

/** float 进度 0..1。 */
fun progressFraction(live: FocusLive, now: Long): Float {
    val total = live.planMinutes.toLong() * FOCUS_MS_PER_MINUTE
    if (total <= 0L) return 0f
    val remain = remainMsOf(live, now)
    // Uses the same remainder rule as progressPct, so both show the same progress.
    val p = (total - remain).toFloat() / total.toFloat()
    return p.coerceIn(0f, 1f)
}

/** running 且 endAt 有效且 now>=endAt 才过期；其它状态 false（idle=无进行、paused=冻结时停）。 */
fun isExpired(live: FocusLive, now: Long): Boolean {
    if (live.state != FOCUS_STATE_RUNNING) return false
    // endAt 0 means no end is scheduled, so such a session never expires here.
    if (live.endAt <= 0L) return false
    // Reaching endAt exactly counts as expired.
    return now >= live.endAt
}

/** 允许的状态转换：终态只能停留或复位到 running / idle；未知状态一律不允许。 */
fun canTransit(from: String, to: String): Boolean {
    return when (from) {
        // Idle may only stay idle or start.
        FOCUS_STATE_IDLE -> to == FOCUS_STATE_IDLE || to == FOCUS_STATE_RUNNING
        // Running and paused may go to any other known state, idle included.
        FOCUS_STATE_RUNNING, FOCUS_STATE_PAUSED ->
            to == FOCUS_STATE_RUNNING || to == FOCUS_STATE_PAUSED ||
                to == FOCUS_STATE_FINISHED || to == FOCUS_STATE_ABANDONED || to == FOCUS_STATE_IDLE
        // Finished and abandoned may stay, start again or reset.
        FOCUS_STATE_FINISHED, FOCUS_STATE_ABANDONED ->
            to == from || to == FOCUS_STATE_RUNNING || to == FOCUS_STATE_IDLE
        else -> false
    }
}

/** 自然完成 endAt：起点+分钟*1min+累计暂停；planMinutes 钳 [1..180]。 */
fun naturalEndAt(startAt: Long, accruedPauseMs: Long, planMinutes: Int): Long {
    // Non-positive start and pause values count as 0.
    val s = if (startAt > 0L) startAt else 0L
    val p = if (accruedPauseMs > 0L) accruedPauseMs else 0L
    return s + clampMinutes(planMinutes).toLong() * FOCUS_MS_PER_MINUTE + p
}

/** 抽取计时帧。 */
fun snapshot(live: FocusLive, now: Long): FocusTick = FocusTick(
    state = live.state,
    remainMs = remainMsOf(live, now),
    elapsedMs = elapsedMsOf(live, now),
)

/**
 * 本机校验不变量：
 *   D1 minutes≤planMinutes；D2 minutes 不超 endAt-startAt 向上取整的分钟；
 *   D3 completed 须 minutes==planMinutes 且 endAt≥自然结束线。
 * 通过返回 ""，否则返回被违反的不变量 id。
 */
fun focusInvariantError(rec: FocusRecord): String {
    // D1 rejects records longer than their plan.
    if (rec.minutes > rec.planMinutes) return "D1"
    // 容差：向上取整到分钟
    val diffMs = rec.endAt - rec.startAt
    // The span is rounded up to minutes: 1_500_001 ms gives 26 and 90_000 ms gives 2.
    val durationMin = diffMs / FOCUS_MS_PER_MINUTE + (if (diffMs % FOCUS_MS_PER_MINUTE != 0L) 1L else 0L)
    if (rec.minutes > durationMin) return "D2"
    if (rec.completed) {
        if (rec.minutes != rec.planMinutes) return "D3"
        // The natural end assumes no pause, so a paused and resumed session that ends later still
        // passes.
        val natural = naturalEndAt(rec.startAt, 0L, rec.planMinutes)
        if (rec.endAt < natural) return "D3"
    }
    return ""
}

/** 把 live 编码成扁平 JSON 文本。 */
fun encodeLive(live: FocusLive): String {
    // Writes every field as key and value, in the form that decodeLive reads back.
    val builder = StringBuilder(192)
    builder.append("{\"state\":\"").append(live.state).append("\",\"taskId\":")
    builder.append(live.taskId)
    builder.append(",\"planMinutes\":").append(live.planMinutes)
    builder.append(",\"startAt\":").append(live.startAt)
    builder.append(",\"endAt\":").append(live.endAt)
    builder.append(",\"remainMs\":").append(live.remainMs)
    builder.append(",\"accruedMs\":").append(live.accruedMs)
    builder.append(",\"runningSince\":").append(live.runningSince)
    builder.append(",\"reminderId\":").append(live.reminderId)
    builder.append(",\"notifyEnabled\":").append(live.notifyEnabled)
    return builder.append("}").toString()
}

/** 解码 live；只恢复 running/paused 且 startAt 有效的记录，否则 null。 */
fun decodeLive(text: String): FocusLive? {
    // Empty text restores nothing.
    if (text.isEmpty()) return null
    val state = jsonString(text, "state")
    // Only running and paused are restored, so a stored finished or abandoned value reads as null.
    if (state != FOCUS_STATE_RUNNING && state != FOCUS_STATE_PAUSED) return null
    val startAt = jsonNumber(text, "startAt", 0L)
    if (startAt <= 0L) return null
    // Missing numbers fall back per key: planMinutes to 25 before clamping and reminderId to -1,
    // the value of FOCUS_REMIND_NONE.
    return FocusLive(
        state,
        jsonNumber(text, "taskId", 0L),
        clampMinutes(jsonNumber(text, "planMinutes", 25L)),
        startAt,
        jsonNumber(text, "endAt", 0L),
        jsonNumber(text, "remainMs", 0L),
        jsonNumber(text, "accruedMs", 0L),
        jsonNumber(text, "runningSince", 0L),
        jsonNumber(text, "reminderId", -1L).toInt(),
        jsonBool(text, "notifyEnabled"),
    )
}

// 正则取单字段，容忍键序与空白；缺失时返回空串
private fun jsonString(text: String, key: String): String =
    Regex("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").find(text)?.groupValues?.get(1) ?: ""

// 缺失或无法解析时返回 fallback
private fun jsonNumber(text: String, key: String, fallback: Long): Long =
    Regex("\"" + key + "\"\\s*:\\s*(-?\\d+)").find(text)?.groupValues?.get(1)?.toLongOrNull() ?: fallback

/**
 * Only a literal true after the key counts, so a missing key reads as false.
 */
private fun jsonBool(text: String, key: String): Boolean =
    Regex("\"" + key + "\"\\s*:\\s*true").containsMatchIn(text)
