/*
 * Computes the follow-up ("nag") notifications that remind again about an unfinished task after
 * its reminder, as pure functions over Task. nagBaseAt gives a base time, and each of the two
 * slots (2 and 3) fires at base plus (slot − 1) intervals. nagSlotsInWindow keeps only triggers
 * inside (now + guard, now + horizon]. planNagChain compares those slots with the ids stored on
 * the task (nagId2/nagId3), while planNagReconcile compares them with the notification ids still
 * alive; each returns a NagChainPlan of ids to cancel, slots to publish and ids to keep.
 * nagBudgetPlan then trims a publish list to a shared budget, and the label and hint helpers
 * render the interval setting.
 */
package com.bradelor.ordo.core

import com.bradelor.ordo.model.Task
import com.bradelor.ordo.remind.ReminderIds
import kotlin.math.floor

/**
 * 任务催促。
 *
 * 提醒触发 → 未完成 → 每过 N 分钟正文加后缀再催 1 次 → 最多 2 次 → 停。
 * 第几次由时刻决定：
 *
 *   第 k 次催醒时刻 = 提醒基准时刻 + (k-1) × N 分钟   （k=2,3）
 *
 * 全部纯函数：本文件不碰 Android、不碰存储。
 */

/** 关闭（维持现状行为）。 */
const val NAG_OFF = 0

/** 最多催几次。两次之后停。 */
const val NAG_MAX_FOLLOWUPS = 2

/** 第 1 次催醒所处的相对序号（第 2 次催醒）。 */
const val NAG_SLOT_2 = 2

/** 第 2 次催醒所处的相对序号（第 3 次催醒）。 */
const val NAG_SLOT_3 = 3

const val NAG_SLOT_MAX = 6

/** 未挂催醒时的 id。 */
const val NAG_ID_NONE = -1

/** 全天任务的提醒基准时刻（点）。 */
const val NAG_BASE_HOUR = 9

/** 一分钟的毫秒数。 */
const val NAG_MINUTE_MS = 60_000L

/**
 * 屏上暴露的催促间隔档位（分钟）。只给三档：5 / 10 / 30；0=关闭。
 * `normalizeNagMinutes` 对这三档之外一律归关闭。
 */
val NAG_MINUTES = listOf(5, 10, 30)

/** 合法的催促间隔（分钟）。 */
const val NAG_MIN_5 = 5
const val NAG_MIN_10 = 10
const val NAG_MIN_30 = 30

/** 把任意分钟值收口成合法取值：只有 5 / 10 / 30 合法，其余（含负、脏存储）→ 关闭。 */
fun normalizeNagMinutes(minutes: Int): Int = when (minutes) {
    // Only an exact 5, 10 or 30 passes through; 15, 0 or −5 all become NAG_OFF, so callers can
    // test the result against NAG_OFF to see whether nagging is on.
    NAG_MIN_5, NAG_MIN_10, NAG_MIN_30 -> minutes
    else -> NAG_OFF
}

/**
 * 任务 + 催醒序号（2 = 第 1 次催醒，3 = 第 2 次催醒）算出触发时刻。
 *
 *   第 NAG_SLOT_2 次催醒 = 基准时刻 + 1 × N 分钟
 *   第 NAG_SLOT_3 次催醒 = 基准时刻 + 2 × N 分钟
 */
fun nagTriggerAt(task: Task, slot: Int): Long {
    // Any other slot number yields 0, which every caller here treats as "no trigger".
    if (slot != NAG_SLOT_2 && slot != NAG_SLOT_3) return 0L
    val minutes = normalizeNagMinutes(task.nagMinutes)
    if (minutes <= NAG_OFF) return 0L
    val base = nagBaseAt(task)
    if (base <= 0) return 0L
    // Example: a timed task with remindMinutes 15 and nagMinutes 10 has base = dueAt − 15 min, so
    // slot 2 fires at dueAt − 5 min and slot 3 at dueAt + 5 min; NAG_MINUTE_MS is Long, so the
    // product is computed in Long.
    return base + (slot - 1) * NAG_MINUTE_MS * minutes
}

/**
 * 提醒基准时刻 —— 任务提醒开口的一刻。无提醒 / 无日期 → 0。
 *
 * 全天按当天 NAG_BASE_HOUR 点、非全天按 dueAt，再减去 remindMinutes。
 */
fun nagBaseAt(task: Task): Long {
    // A negative remindMinutes means no reminder and a non-positive dueAt means no date; both give
    // 0, which the planners treat as off.
    if (task.remindMinutes < 0) return 0L
    if (task.dueAt <= 0) return 0L
    // All-day tasks are anchored at NAG_BASE_HOUR on the start of the due day via the Dates
    // helpers, while timed tasks use dueAt itself.
    val alertTime = if (task.isAllDay) {
        val day = Dates.startOfDay(task.dueAt)
        Dates.dayAt(day, NAG_BASE_HOUR, 0)
    } else {
        task.dueAt
    }
    // A large lead can push the result to zero or below, which nagTriggerAt and the planners then
    // reject.
    return alertTime - task.remindMinutes * NAG_MINUTE_MS
}

/** 某个催醒序号对应的 notifyId（由任务 id + 序号算出）。 */
fun nagNotifyId(taskId: Long, slot: Int): Int = ReminderIds.nagRequestCode(taskId, slot)

/** 催醒 notifyId 的上界。 */
const val NAG_NOTIFY_CEILING = 610_000_000

/** 从 notifyId 反解催醒序号。 */
fun nagSlotOfNotifyId(notifyId: Int): Int = ReminderIds.nagSlotOf(notifyId)

/** 从 notifyId 反解所属任务 id（无法反解时为 0）。 */
fun nagTaskIdOfNotifyId(notifyId: Int): Long {
    // Any non-positive decoded id is folded to 0.
    return ReminderIds.nagTaskIdOf(notifyId).takeIf { it > 0 } ?: 0L
}

/**
 * 算出任务在 (now + 守卫, now + horizon] 窗口里的催醒槽位（按序号升序）。
 */
fun nagSlotsInWindow(task: Task, now: Long, horizonMs: Long): List<NagSlot> {
    val out = mutableListOf<NagSlot>()
    if (normalizeNagMinutes(task.nagMinutes) <= NAG_OFF) return out
    for (slot in NAG_SLOTS) {
        val trigger = nagTriggerAt(task, slot)
        if (trigger <= 0) continue
        // The guard skips triggers already past or within one second of now, so a slot is never
        // scheduled to fire at once.
        if (trigger <= now + NAG_TRIGGER_GUARD_MS) continue
        // The upper bound is inclusive: a trigger exactly at now + horizonMs is kept.
        if (trigger > now + horizonMs) continue
        // Iterating NAG_SLOTS keeps the output in ascending slot order.
        out.add(NagSlot(slot, trigger, nagNotifyId(task.id, slot)))
    }
    return out
}

/** 全部催醒序号，按升序。 */
val NAG_SLOTS = listOf(NAG_SLOT_2, NAG_SLOT_3)

/**
 * 按任务已记的催醒 id 规划窗口内的催醒链：窗内已有 id 的保留，窗内缺 id 的新挂，
 * 已记 id 但不在窗内的取消。
 */
fun planNagChain(task: Task, now: Long, horizonMs: Long): NagChainPlan {
    // The ids are collected first so every off or clear plan can cancel whatever is stored, slot 3
    // before slot 2.
    val oldIds = nagOldIds(task)
    // These early checks mirror the zero cases of nagBaseAt, but each gets its own reason string.
    if (normalizeNagMinutes(task.nagMinutes) <= NAG_OFF) {
        return nagPlan("off", oldIds, emptyList(), emptyList(), true, "off")
    }
    if (task.done) {
        return nagPlan("off", oldIds, emptyList(), emptyList(), true, "done")
    }
    if (task.dueAt <= 0) {
        return nagPlan("off", oldIds, emptyList(), emptyList(), true, "no-due")
    }
    if (task.remindMinutes < 0) {
        return nagPlan("off", oldIds, emptyList(), emptyList(), true, "no-remind")
    }
    val base = nagBaseAt(task)
    if (base <= 0L) {
        return nagPlan("off", oldIds, emptyList(), emptyList(), true, "no-due")
    }

    val inWindow = nagSlotsInWindow(task, now, horizonMs)
    if (inWindow.isEmpty()) {
        // "window" is used only when the base itself lies beyond now + horizonMs; any other empty
        // window is labelled "past".
        val reason = if (base > now + horizonMs) "window" else "past"
        if (oldIds.isEmpty()) {
            // Nothing is stored and nothing is due, so clearIds is false and the task's ids stay
            // untouched.
            return nagPlan("keep", emptyList(), emptyList(), emptyList(), false, reason)
        }
        return nagPlan("clear", oldIds, emptyList(), emptyList(), true, reason)
    }

    val toPublish = mutableListOf<NagSlot>()
    val keepIds = mutableListOf<Int>()
    val slot2 = nagSlotOf(inWindow, NAG_SLOT_2)
    val slot3 = nagSlotOf(inWindow, NAG_SLOT_3)
    // 已记 id 但该槽位不在窗内：需取消。
    val stale2 = task.nagId2 >= 0 && slot2 == null
    val stale3 = task.nagId3 >= 0 && slot3 == null
    if (slot2 != null) {
        // A stored id (≥ 0) is taken as still scheduled and kept; only slots without one are
        // published.
        if (task.nagId2 >= 0) keepIds.add(task.nagId2) else toPublish.add(slot2)
    }
    if (slot3 != null) {
        if (task.nagId3 >= 0) keepIds.add(task.nagId3) else toPublish.add(slot3)
    }
    val toCancel = mutableListOf<Int>()
    // Cancels go slot 3 then slot 2, the same order as nagOldIds.
    if (stale3) toCancel.add(task.nagId3)
    if (stale2) toCancel.add(task.nagId2)

    if (toPublish.isEmpty() && toCancel.isEmpty()) {
        return nagPlan("keep", emptyList(), emptyList(), keepIds, false, "alive")
    }
    // Example: nagId2 is stored but slot 2 is now past, and slot 3 is in the window with no id.
    // That gives toCancel [nagId2], toPublish [slot 3] and empty keepIds, so the action is rearm
    // with reason lost.
    val action = if (keepIds.isEmpty() && toCancel.isEmpty()) "arm" else "rearm"
    val reason = if (toPublish.isNotEmpty()) "lost" else "window"
    return nagPlan(action, toCancel, toPublish, keepIds, true, reason)
}

/** 按到点顺序的催醒正文：任务标题加后缀，第 3 次提醒另有后缀。 */
fun nagContent(task: Task, slot: Int): String {
    // Slot 3 gets the numbered suffix; any other value, including 2, gets the plain one.
    val suffix = when (slot) {
        NAG_SLOT_3 -> NAG_SUFFIX_3
        else -> NAG_SUFFIX
    }
    return task.title + suffix
}

/** 催醒 notifyId 编号参数。 */
const val NAG_NOTIFY_BASE = 200_000_000
const val NAG_NOTIFY_STRIDE = 4

/** 催醒正文后缀。 */
const val NAG_SUFFIX = " 还没完成"

/** 第 3 次提醒的正文后缀。 */
const val NAG_SUFFIX_3 = " 还没完成（第 3 次提醒）"

/** 触发时刻离 now 不足此值的槽位不再挂。 */
const val NAG_TRIGGER_GUARD_MS = 1_000L

/** 催醒通知的统一标题。 */
const val NAG_TITLE = "任务催促"

/** 催醒通知的标题。 */
fun nagTitle(): String = NAG_TITLE

/** 滚动窗口长度：24 小时。 */
const val NAG_HORIZON_MS = 24L * 60 * 60 * 1000

/**
 * 按通知通道中仍活的 notifyId 对账：
 *
 * aliveNotifyIds：通知通道中仍活的 id 集合。
 *
 * 返回 NagChainPlan：
 *   keepIds = 窗内、通知仍活且任务已记 id 的槽位 id
 *   toPublish = 窗内、通知不在的槽位
 *   toCancel = 落过去 / 落窗外 / 需重挂的槽位的旧 id
 */
fun planNagReconcile(
    task: Task,
    now: Long,
    horizonMs: Long,
    aliveNotifyIds: List<Int>,
): NagChainPlan {
    val oldIds = nagOldIds(task)
    val policy = normalizeNagMinutes(task.nagMinutes)
    if (policy <= NAG_OFF) {
        return nagPlan("off", oldIds, emptyList(), emptyList(), true, "off")
    }
    if (task.done) {
        return nagPlan("off", oldIds, emptyList(), emptyList(), true, "done")
    }
    if (task.dueAt <= 0) {
        return nagPlan("off", oldIds, emptyList(), emptyList(), true, "no-due")
    }
    if (task.remindMinutes < 0) {
        return nagPlan("off", oldIds, emptyList(), emptyList(), true, "no-remind")
    }
    val base = nagBaseAt(task)
    if (base <= 0L) {
        return nagPlan("off", oldIds, emptyList(), emptyList(), true, "no-due")
    }

    // There is one cell per entry of NAG_SLOTS, indexed by position, and −1 marks nothing to
    // cancel.
    val cancels = IntArray(2) { -1 }
    val missingSlot2 = mutableListOf<NagSlot>()
    val missingSlot3 = mutableListOf<NagSlot>()
    val keepList = mutableListOf<Int>()
    var sawPast = false
    var sawWindow = false
    // 通知仍活但任务未记 id 的槽位。
    var sawAlive = false

    for ((index, slot) in NAG_SLOTS.withIndex()) {
        // Only slots 2 and 3 occur here, so any slot other than 2 reads nagId3.
        val pendingId = if (slot == NAG_SLOT_2) task.nagId2 else task.nagId3
        val trigger = nagTriggerAt(task, slot)
        val notifyId = nagNotifyId(task.id, slot)
        when {
            trigger <= 0L -> {
                if (pendingId >= 0) cancels[index] = pendingId
                sawPast = true
            }
            trigger <= now + NAG_TRIGGER_GUARD_MS -> {
                // 已过期 / 即将过期：取消并不补挂。
                if (pendingId >= 0) cancels[index] = pendingId
                sawPast = true
            }
            // Unlike planNagChain, a stored id is kept only if the slot's notify id is also in
            // aliveNotifyIds.
            trigger <= now + horizonMs -> {
                // 窗内：keep / publish / 重挂
                if (notifyId in aliveNotifyIds) {
                    // 通知通道中仍活 → keep
                    if (pendingId >= 0) {
                        keepList.add(pendingId)
                    } else {
                        // 通道活但任务未记 id → 不补挂
                        sawAlive = true
                    }
                } else {
                    // A stored id whose notification is gone is cancelled, and the slot is
                    // published again with the freshly computed notify id.
                    if (pendingId >= 0) cancels[index] = pendingId
                    if (slot == NAG_SLOT_2) {
                        missingSlot2.add(NagSlot(slot, trigger, notifyId))
                    } else {
                        missingSlot3.add(NagSlot(slot, trigger, notifyId))
                    }
                }
            }
            else -> {
                if (pendingId >= 0) cancels[index] = pendingId
                sawWindow = true
            }
        }
    }

    // 先取消第 3 次，再取消第 2 次。
    val toCancel = cancels.reversed().filterTo(mutableListOf()) { it >= 0 }
    // Slot 2 entries come before slot 3 in the publish list.
    val inWindow = missingSlot2 + missingSlot3
    if (inWindow.isNotEmpty()) {
        // The action is arm only when nothing is cancelled or kept.
        val action = if (toCancel.isEmpty() && keepList.isEmpty()) "arm" else "rearm"
        return nagPlan(action, toCancel, inWindow, keepList, true, "lost")
    }

    if (toCancel.isNotEmpty()) {
        // The reason is "window" only when no slot was past and at least one lay beyond the
        // horizon; a mix of past and beyond-window slots reports "past".
        val reason = if (!sawPast && sawWindow) "window" else "past"
        return nagPlan("clear", toCancel, emptyList(), keepList, true, reason)
    }
    if (keepList.isNotEmpty()) {
        return nagPlan("keep", emptyList(), emptyList(), keepList, false, "alive")
    }
    if (sawAlive) {
        // 活槽位都已被 aliveNotifyIds 撑住
        return nagPlan("keep", emptyList(), emptyList(), emptyList(), false, "alive")
    }
    // Reached when no slot is in the window, alive or stored, for example both past with no stored
    // ids; in that case planNagChain returns keep, but this returns off with clearIds true.
    return nagPlan("off", emptyList(), emptyList(), emptyList(), true, "off")
}

/** 催醒挂起槽位总预算。 */
const val NAG_VALID_GUARD = 24

/**
 * 在总预算 guard 内分配给定槽位的挂起计划；超预算则一个不挂。
 *
 * @param slots 当前任务的 toPublish（按 slot 升序）
 * @param validCount 已被占住的有效 pending 槽数
 * @param guard 总预算
 * @param maxSlots 本次最多挂几个
 */
fun nagBudgetPlan(
    slots: List<NagSlot>,
    validCount: Int,
    guard: Int,
    maxSlots: Int,
): List<NagSlot> {
    if (slots.isEmpty()) return emptyList()
    // A negative validCount counts as 0. Example: validCount 23 plus two slots reserves 25, over a
    // guard of 24, so nothing is scheduled rather than a partial set.
    val reserved = (if (validCount < 0) 0 else validCount) + slots.size
    if (reserved > guard) return emptyList()
    // With maxSlots 0 the truncation below takes nothing, so the result is also empty.
    if (maxSlots < 0) return emptyList()
    // toList returns a new list rather than the caller's instance.
    if (slots.size <= maxSlots) return slots.toList()

    // 先取第 2 次催醒，再取第 3 次催醒；截到 maxSlots 后按 (slot, triggerAt) 排序。
    val slot2Entries = slots.filter { it.slot == NAG_SLOT_2 }
    val slot3Entries = slots.filter { it.slot == NAG_SLOT_3 }
    // Example: slots [slot 3, slot 2] with maxSlots 1 yield slot 2; entries whose slot is neither
    // 2 nor 3 are dropped on this path.
    val prioritized = slot2Entries + slot3Entries

    val truncated = mutableListOf<NagSlot>()
    val take = maxSlots.coerceAtMost(prioritized.size)
    for (i in 0 until take) truncated.add(prioritized[i])
    return truncated.sortedWith(compareBy({ it.slot }, { it.triggerAt }))
}

/** 催促间隔的屏上标签 / 提示。 */
fun nagLabel(minutes: Int): String = when (normalizeNagMinutes(minutes)) {
    NAG_MIN_5 -> "5 分钟"
    NAG_MIN_10 -> "10 分钟"
    NAG_MIN_30 -> "30 分钟"
    else -> "关闭"
}

/** 把 Double 分钟归一为合法取值（NaN/Infinity/非整数兜底 0）。 */
fun normalizeNagMinutes(minutes: Double): Int {
    // Example: 10.0 → 10, while 10.5, NaN or ±∞ → NAG_OFF; whole values then go through the Int
    // overload's 5/10/30 check.
    if (minutes.isNaN() || minutes.isInfinite() || minutes != floor(minutes)) return NAG_OFF
    return normalizeNagMinutes(minutes.toInt())
}

/**
 * Example: 10 gives "every 10 minutes, at most NAG_MAX_FOLLOWUPS (2) times"; invalid values give
 * the no-nag text.
 */
fun nagHint(minutes: Int): String {
    val normalized = normalizeNagMinutes(minutes)
    if (normalized <= NAG_OFF) return "提醒之后不再催促"
    return "提醒后每 $normalized 分钟再催 1 次，最多催 $NAG_MAX_FOLLOWUPS 次"
}

/** 当前持有的旧 id（先第 3 次，后第 2 次）。 */
private fun nagOldIds(task: Task): List<Int> = buildList {
    // Slot 3 comes first, so cancels drop the later follow-up before the earlier one, the order
    // both planners use.
    if (task.nagId3 >= 0) add(task.nagId3)
    if (task.nagId2 >= 0) add(task.nagId2)
}

/**
 * A positional wrapper; in both planners clearIds is false only for keep plans.
 */
private fun nagPlan(
    action: String,
    toCancel: List<Int>,
    toPublish: List<NagSlot>,
    keepIds: List<Int>,
    clearIds: Boolean,
    reason: String,
): NagChainPlan =
    NagChainPlan(action, toCancel, toPublish, keepIds, clearIds, reason)

/**
 * Returns the first entry with that slot, or null when that slot is not in the window.
 */
private fun nagSlotOf(slots: List<NagSlot>, slot: Int): NagSlot? =
    slots.firstOrNull { it.slot == slot }
