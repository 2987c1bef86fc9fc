package com.bradelor.ordo.core

import kotlin.math.roundToLong

// 专注计时：上限 180 分钟
const val FOCUS_DEFAULT_MINUTES: Int = 25
const val FOCUS_MAX_MINUTES: Int = 180
const val FOCUS_MIN_MINUTES: Int = 1
val FOCUS_PRESETS: List<Int> = listOf(15, 25, 45)

// 计时状态
const val FOCUS_STATE_IDLE: String = "idle"
const val FOCUS_STATE_RUNNING: String = "running"
const val FOCUS_STATE_PAUSED: String = "paused"
const val FOCUS_STATE_FINISHED: String = "finished"
const val FOCUS_STATE_ABANDONED: String = "abandoned"

// 记录类型
const val FOCUS_KIND_WORK: String = "work"

const val FOCUS_REMIND_NONE: Int = -1

const val FOCUS_MS_PER_MINUTE: Long = 60_000L

const val FOCUS_MS_PER_SECOND: Long = 1_000L

/** 把分钟钳到 [MIN..MAX]；NaN/无穷/≤0 回落默认，非法防御。 */
fun clampMinutes(n: Double): Int {
    // NaN must be caught here, because every comparison with NaN is false and roundToLong throws
    // on NaN.
    if (n.isNaN() || n.isInfinite() || n <= 0) return FOCUS_DEFAULT_MINUTES
    // This check runs before rounding so that huge values such as 1e30 never reach
    // roundToLong().toInt(), where they would wrap to a negative Int.
    if (n > FOCUS_MAX_MINUTES.toDouble()) return FOCUS_MAX_MINUTES
    val r = n.roundToLong().toInt()
    // Values below one minute, such as 0.3, round to 0 and are raised to the minimum of 1.
    return if (r < FOCUS_MIN_MINUTES) FOCUS_MIN_MINUTES else r
}

fun clampMinutes(n: Int): Int = clampMinutes(n.toDouble())
fun clampMinutes(n: Long): Int = clampMinutes(n.toDouble())

/** 建空闲 live 骨架；planMinutes 钳 [1..180]，taskId 非正归 0。 */
fun createIdleLive(taskId: Long, planMinutes: Int): FocusLive = FocusLive(
    taskId = if (taskId > 0L) taskId else 0L,
    planMinutes = clampMinutes(planMinutes),
)

/** running 按 endAt-now 算；paused 用冻结 remainMs；idle 满时长；其余 0。 */
fun remainMsOf(live: FocusLive, now: Long): Long = when (live.state) {
    FOCUS_STATE_RUNNING -> (live.endAt - now).let { if (it > 0L) it else 0L }
    FOCUS_STATE_PAUSED -> if (live.remainMs > 0L) live.remainMs else 0L
    FOCUS_STATE_IDLE -> (live.planMinutes.toLong() * FOCUS_MS_PER_MINUTE).let { if (it > 0L) it else 0L }
    else -> 0L
}

/** running 时 accruedMs + 自 runningSince 起的实跑时长；其它状态 accruedMs 冻结。 */
fun elapsedMsOf(live: FocusLive, now: Long): Long {
    val acc = if (live.accruedMs > 0L) live.accruedMs else 0L
    if (live.state != FOCUS_STATE_RUNNING) return acc
    // A missing runningSince counts as no run time, not as time since the epoch.
    val since = if (live.runningSince > 0L) live.runningSince else now
    val run = now - since
    return if (run > 0L) acc + run else acc
}

/** 实际专注分钟：elapsedMs 四舍五入到分钟（.5 向上），clamp 到 [0..plan]。 */
fun actualMinutes(elapsedMs: Long, planMinutes: Int): Int {
    val plan = clampMinutes(planMinutes)
    if (elapsedMs <= 0L) return 0
    // For example, 90_000 ms is 1.5, which rounds to 2, and 29_999 ms rounds to 0.
    val raw = (elapsedMs.toDouble() / FOCUS_MS_PER_MINUTE).roundToLong().toInt()
    if (raw <= 0) return 0
    return if (raw > plan) plan else raw
}

/** 剩余时间格式化 mm:ss，2 位补零；0 与负数归 00:00。 */
fun formatRemain(ms: Long): String {
    if (ms <= 0L) return "00:00"
    // Rounding up means 1 ms shows "00:01" and the display reads "00:00" only at zero. For
    // example, 61_001 ms becomes 62 s, which shows "01:02".
    val total = (ms + FOCUS_MS_PER_SECOND - 1L) / FOCUS_MS_PER_SECOND  // 向上取整秒
    // Minutes are not capped at 59, so 180 minutes shows "180:00".
    val min = total / 60L
    val sec = total % 60L
    return pad2(min) + ":" + pad2(sec)
}

private fun pad2(n: Long): String = if (n < 10L) "0$n" else n.toString()

/** int 百分比 "NN%"，钳 0..100。 */
fun progressPct(live: FocusLive, now: Long): String {
    val total = live.planMinutes.toLong() * FOCUS_MS_PER_MINUTE
    if (total <= 0L) return "0%"
    val remain = remainMsOf(live, now)
    // With a 25-minute plan and 15 minutes left, this gives 40%. In finished or abandoned states
    // nothing remains, so it gives 100%.
    val pct = ((total - remain).toDouble() / total * 100.0).roundToLong().toInt()
    val safe = if (pct < 0) 0 else if (pct > 100) 100 else pct
    return safe.toString() + "%"
}

/** float 进度 0..1。 */
fun progressFraction(live: FocusLive, now: Long): Float {
    val total = live.planMinutes.toLong() * FOCUS_MS_PER_MINUTE
    if (total <= 0L) return 0f
    val remain = remainMsOf(live, now)
    val p = (total - remain).toFloat() / total.toFloat()
    return p.coerceIn(0f, 1f)
}

/** running 且 endAt 有效且 now>=endAt 才过期；其它状态 false（idle=无进行、paused=冻结时停）。 */
fun isExpired(live: FocusLive, now: Long): Boolean {
    if (live.state != FOCUS_STATE_RUNNING) return false
    if (live.endAt <= 0L) return false
    return now >= live.endAt
}

/** 允许的状态转换：终态只能停留或复位到 running / idle；未知状态一律不允许。 */
fun canTransit(from: String, to: String): Boolean {
    return when (from) {
        FOCUS_STATE_IDLE -> to == FOCUS_STATE_IDLE || to == FOCUS_STATE_RUNNING
        FOCUS_STATE_RUNNING, FOCUS_STATE_PAUSED ->
            to == FOCUS_STATE_RUNNING || to == FOCUS_STATE_PAUSED ||
                to == FOCUS_STATE_FINISHED || to == FOCUS_STATE_ABANDONED || to == FOCUS_STATE_IDLE
        // A terminal state can never move to paused, or from finished to abandoned or back.
        FOCUS_STATE_FINISHED, FOCUS_STATE_ABANDONED ->
            to == from || to == FOCUS_STATE_RUNNING || to == FOCUS_STATE_IDLE
        else -> false
    }
}

/** 自然完成 endAt：起点+分钟*1min+累计暂停；planMinutes 钳 [1..180]。 */
fun naturalEndAt(startAt: Long, accruedPauseMs: Long, planMinutes: Int): Long {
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
    if (rec.minutes > rec.planMinutes) return "D1"
    // 容差：向上取整到分钟
    val diffMs = rec.endAt - rec.startAt
    // This is a ceiling division, so 61_000 ms counts as 2 minutes and a record of 2 minutes still
    // passes D2.
    val durationMin = diffMs / FOCUS_MS_PER_MINUTE + (if (diffMs % FOCUS_MS_PER_MINUTE != 0L) 1L else 0L)
    if (rec.minutes > durationMin) return "D2"
    if (rec.completed) {
        if (rec.minutes != rec.planMinutes) return "D3"
        // Pause time is not stored in the record, so the natural end line assumes no pauses.
        val natural = naturalEndAt(rec.startAt, 0L, rec.planMinutes)
        if (rec.endAt < natural) return "D3"
    }
    return ""
}

/** 把 live 编码成扁平 JSON 文本。 */
fun encodeLive(live: FocusLive): String {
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
    if (text.isEmpty()) return null
    val state = jsonString(text, "state")
    // Idle, finished, abandoned and unknown states are never restored.
    if (state != FOCUS_STATE_RUNNING && state != FOCUS_STATE_PAUSED) return null
    val startAt = jsonNumber(text, "startAt", 0L)
    if (startAt <= 0L) return null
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
 * Anything other than a literal true, including a missing key, reads as false.
 */
private fun jsonBool(text: String, key: String): Boolean =
    Regex("\"" + key + "\"\\s*:\\s*true").containsMatchIn(text)
