/*
 * Turns tasks into reusable templates, writes them as fixed-order JSON text, reads that text back
 * leniently, and expands a template into draft tasks. On the save side, nodeFromTask captures each
 * task as a node whose due date is a day offset from today. buildPayload then caps the sub-task
 * list and strips their reminders and repeat rules, and serializeTemplate produces the text. On
 * the load side, parseTemplatePayload checks the format and version, and parseNode repairs each
 * field to a default instead of rejecting it. planInstantiate converts offsets back to absolute
 * due times through dueFromOffset, while planMove and planRenumber compute list ordering.
 */
package com.bradelor.ordo.core

import com.bradelor.ordo.model.Task

const val TEMPLATE_SCHEMA_VERSION = 1
const val TEMPLATE_PAYLOAD_FORMAT = "ordo-template"
const val TEMPLATE_PAYLOAD_MAX = 65536
const val TEMPLATE_MAX_SUBS = 50
const val TEMPLATE_NAME_MAX = 30
const val TEMPLATE_MAX = 20
const val OFFSET_LIMIT_DAYS = 36500
/**
 * A sentinel outside ±OFFSET_LIMIT_DAYS, so it can never equal a real offset; it marks a node with
 * no due date.
 */
const val NO_DUE_OFFSET = -1000000

const val TEMPLATE_MODE_SAVE = "save"
const val TEMPLATE_MODE_PICK = "pick"
const val TEMPLATE_MODE_MANAGE = "manage"

/** 默认时间：每天 09:00。 */
private const val DEFAULT_MINUTE_OF_DAY = 9 * 60

private const val TITLE_MAX = 200
private const val NOTE_MAX = 2000
private const val TAGS_MAX = 5

/**
 * templateParseMessage turns these statuses into user text, and TPL_PARSE_OK maps to an empty
 * string.
 */
const val TPL_PARSE_OK = "ok"
const val TPL_PARSE_EMPTY = "empty"
const val TPL_PARSE_CORRUPT = "corrupt"
const val TPL_PARSE_TOO_NEW = "too-new"

const val TPL_GEN_OK = "ok"
const val TPL_GEN_NOT_FOUND = "not-found"
const val TPL_GEN_FAILED = "failed"
const val TPL_GEN_ROLLED_BACK = "rolled-back"

fun normalizeTemplateName(name: String?): String {
    if (name == null) return ""
    // Splitting on a single space leaves empty pieces between repeated spaces, and these are
    // dropped, so "  a   b " becomes "a b".
    val t = name.trim().split(' ').filter { it.isNotEmpty() }.joinToString(" ")
    if (t.isEmpty()) return ""
    if (t.length <= TEMPLATE_NAME_MAX) return t
    // 勿切开一个代理对：落在中途的高位代理会产生非法 UTF-16。
    var cut = t.substring(0, TEMPLATE_NAME_MAX)
    // If character 30 is a high surrogate, the cut keeps 29 characters so the pair is not split.
    if (Character.isHighSurrogate(cut[cut.length - 1])) cut = cut.substring(0, cut.length - 1)
    return cut
}

fun defaultTemplateName(taskTitle: String?): String =
    normalizeTemplateName(taskTitle).ifEmpty { "未命名模板" }

fun templateParseMessage(status: String): String = when (status) {
    TPL_PARSE_EMPTY -> "模板内容为空"
    TPL_PARSE_TOO_NEW -> "模板由更新版本创建，请升级应用"
    TPL_PARSE_CORRUPT -> "模板已损坏，无法生成"
    else -> ""
}

fun templateSummary(payload: TemplatePayload?): String {
    if (payload == null) return "—"
    // A payload holds exactly one root task, so the task count is fixed at 1.
    val taskCount = 1
    val subCount = payload.subs.size
    if (subCount == 0) return "$taskCount 项任务"
    return "$taskCount 项任务 · $subCount 个子任务"
}

/** 保存入口禁用规则：非根 / 已达上限 / 名称空。空串表示允许。 */
fun canSaveTemplate(parentId: Long, existing: Int, name: String?): String = when {
    // The first failing rule wins, and a parentId of 0 means the task is top-level.
    parentId != 0L -> "仅支持把清单存为模板"
    existing >= TEMPLATE_MAX -> "模板数量已达上限（$TEMPLATE_MAX 个）"
    normalizeTemplateName(name).isEmpty() -> "请填写模板名称"
    else -> ""
}

// ---------- 校验（宽容解析） ----------

private fun pickTags(raw: Any?): List<String> {
    val out = ArrayList<String>()
    // A non-list yields no tags; items are trimmed, blanks and duplicates are dropped, and
    // anything past TAGS_MAX is skipped.
    if (raw !is List<*>) return out
    for (item in raw) {
        if (item !is String) continue
        val t = item.trim()
        if (t.isEmpty()) continue
        if (out.contains(t)) continue
        if (out.size >= TAGS_MAX) continue
        out.add(t)
    }
    return out
}

/** 取整安全：非有限 / 小数 / 越界一律无效。 */
private fun intOrNull(value: Any?): Int? {
    // Only Double is accepted because the reader yields JSON numbers as Double, so 2.0 gives 2
    // while 2.5 or the string "2" give null.
    if (value !is Double) return null
    if (!value.isFinite()) return null
    if (kotlin.math.floor(value) != value) return null
    if (value < Int.MIN_VALUE.toDouble() || value > Int.MAX_VALUE.toDouble()) return null
    return value.toInt()
}

private fun parseNode(raw: Any?): TemplateNode? {
    if (raw !is Map<*, *>) return null
    val rawTitle = raw["title"]
    if (rawTitle !is String) return null
    val title = rawTitle.trim()
    // This is the only check that rejects a node. A bad root makes the whole payload corrupt,
    // while a bad sub is skipped.
    if (title.isEmpty() || title.length > TITLE_MAX) return null

    // The remaining fields never reject the node: note is truncated, priority falls back to 2,
    // category to work, remind to -1, and time to 09:00.
    val note = (raw["note"] as? String ?: "").let {
        if (it.length > NOTE_MAX) it.substring(0, NOTE_MAX) else it
    }
    val priority = intOrNull(raw["priority"]).let { if (it in 0..3) it!! else 2 }
    val category = (raw["category"] as? String).let {
        if (it == "health" || it == "life" || it == "study") it else "work"
    }
    val remind = intOrNull(raw["remindMinutes"]).let {
        // Any value not in REMIND_OPTIONS, including a missing one, becomes -1.
        if (it in REMIND_OPTIONS) it!! else -1
    }
    val rr = raw["repeatRule"] as? String ?: ""
    val allDay = raw["isAllDay"] as? Boolean ?: false
    val offset = intOrNull(raw["dueOffsetDays"]).let {
        // An out-of-range offset such as 40000 becomes NO_DUE_OFFSET, which drops the due date.
        if (it != null && kotlin.math.abs(it) <= OFFSET_LIMIT_DAYS) it else NO_DUE_OFFSET
    }
    val minute = intOrNull(raw["dueMinuteOfDay"]).let {
        if (it in 0..(24 * 60 - 1)) it!! else DEFAULT_MINUTE_OF_DAY
    }
    return TemplateNode(
        title, note, priority, category, remind, rr, allDay,
        offset, minute, pickTags(raw["tags"])
    )
}

/** 从一个真实任务抽取可复用形态。 */
fun nodeFromTask(task: Task, tags: List<String>, todayStart: Long): TemplateNode {
    // The offset is measured from todayStart, so a task due tomorrow at 14:30 gives offset 1 and
    // minute 870; a dueAt of 0 or less means no due date.
    val offset = if (task.dueAt > 0) Dates.daysBetween(todayStart, Dates.startOfDay(task.dueAt))
        else NO_DUE_OFFSET
    val minute = if (task.dueAt > 0) Dates.minuteOfDay(task.dueAt) else DEFAULT_MINUTE_OF_DAY
    return TemplateNode(
        task.title.trim(),
        task.note.let { if (it.length > NOTE_MAX) it.substring(0, NOTE_MAX) else it },
        task.priority,
        task.category,
        task.remindMinutes,
        task.repeatRule,
        task.isAllDay,
        offset,
        minute,
        pickTags(tags)
    )
}

/** 依据根与子任务节点构造 canonical 载荷，子任务至多 50 个。 */
fun buildPayload(root: TemplateNode, subs: List<TemplateNode>, now: Long): TemplatePayload {
    // 子任务不保存提醒与重复规则。
    val cappedSubs = subs.take(TEMPLATE_MAX_SUBS).map { s ->
        TemplateNode(
            s.title, s.note, s.priority, s.category, -1, "", s.isAllDay,
            s.dueOffsetDays, s.dueMinuteOfDay, pickTags(s.tags)
        )
    }
    // Only the first 50 subs are kept, and their tags are filtered again.
    return TemplatePayload(
        TEMPLATE_PAYLOAD_FORMAT, TEMPLATE_SCHEMA_VERSION, now, root, cappedSubs
    )
}

// ---------- 序列化 v1（canonical JSON，手写以锁定字段顺序/无尾随） ----------

private fun escapeJson(text: String): String {
    val sb = StringBuilder(text.length + 8)
    for (ch in text) {
        when (ch) {
            '\\' -> sb.append("\\\\")
            '"' -> sb.append("\\\"")
            '\b' -> sb.append("\\b")
            '\u000C' -> sb.append("\\f")
            '\n' -> sb.append("\\n")
            '\r' -> sb.append("\\r")
            '\t' -> sb.append("\\t")
            else -> if (ch.code < 0x20) {
                sb.append("\\u")
                sb.append(ch.code.toString(16).padStart(4, '0'))
            } else sb.append(ch)
        }
    }
    return sb.toString()
}

private fun nodeJson(n: TemplateNode): String {
    // An empty tag list renders as [].
    val tags = n.tags.joinToString(",", "[", "]") { "\"${escapeJson(it)}\"" }
    return "{" +
        "\"title\":\"${escapeJson(n.title)}\"," +
        "\"note\":\"${escapeJson(n.note)}\"," +
        "\"priority\":${n.priority}," +
        "\"category\":\"${escapeJson(n.category)}\"," +
        "\"remindMinutes\":${n.remindMinutes}," +
        "\"repeatRule\":\"${escapeJson(n.repeatRule)}\"," +
        "\"isAllDay\":${n.isAllDay}," +
        "\"dueOffsetDays\":${n.dueOffsetDays}," +
        "\"dueMinuteOfDay\":${n.dueMinuteOfDay}," +
        "\"tags\":$tags" +
        "}"
}

/** Canonical：键名集合与顺序排他，无尾随逗号、无多余空白。 */
fun serializeTemplate(payload: TemplatePayload): String {
    // Because the key order is fixed, the same payload always produces identical text.
    val subs = payload.subs.joinToString(",", "[", "]") { nodeJson(it) }
    return "{" +
        "\"format\":\"${escapeJson(payload.format)}\"," +
        "\"v\":${payload.v}," +
        "\"createdAt\":${payload.createdAt}," +
        "\"root\":${nodeJson(payload.root)}," +
        "\"subs\":$subs" +
        "}"
}

/** 解析纯文本：结构不符为 corrupt，版本高于当前为 too-new。 */
fun parseTemplatePayload(text: String?): TemplateParseResult {
    // Whitespace-only text counts as empty, not corrupt.
    if (text == null || text.trim().isEmpty()) return TemplateParseResult(TPL_PARSE_EMPTY, null)
    val raw: Any? = try {
        TplPayloadReader(text).read()
    } catch (_: Throwable) {
        return TemplateParseResult(TPL_PARSE_CORRUPT, null)
    }
    if (raw !is Map<*, *>) return TemplateParseResult(TPL_PARSE_CORRUPT, null)
    val fmt = raw["format"]
    if (fmt !is String || fmt != TEMPLATE_PAYLOAD_FORMAT) {
        return TemplateParseResult(TPL_PARSE_CORRUPT, null)
    }
    val v = raw["v"]
    // The version must be a finite number of at least 1. Together with the next check, only
    // exactly 1 is accepted as OK, while a value like 1.5 is reported as too-new.
    if (v !is Double || !v.isFinite() || v < 1.0) {
        return TemplateParseResult(TPL_PARSE_CORRUPT, null)
    }
    if (v > TEMPLATE_SCHEMA_VERSION) {
        return TemplateParseResult(TPL_PARSE_TOO_NEW, null)
    }
    val root = parseNode(raw["root"]) ?: return TemplateParseResult(TPL_PARSE_CORRUPT, null)
    val subsRaw = raw["subs"]
    if (subsRaw !is List<*>) return TemplateParseResult(TPL_PARSE_CORRUPT, null)
    val subs = ArrayList<TemplateNode>()
    for (item in subsRaw) {
        // Invalid subs are skipped before the cap check, so up to 50 valid ones are kept even when
        // earlier entries are bad.
        val node = parseNode(item) ?: continue
        if (subs.size >= TEMPLATE_MAX_SUBS) break
        subs.add(node)
    }
    val createdAt = raw["createdAt"]
    // A missing or non-numeric createdAt becomes 0, and any fraction is truncated.
    val createdAtLong = if (createdAt is Double && createdAt.isFinite()) createdAt.toLong() else 0L
    return TemplateParseResult(
        TPL_PARSE_OK,
        TemplatePayload(TEMPLATE_PAYLOAD_FORMAT, v.toInt(), createdAtLong, root, subs)
    )
}

// ---------- 实例化 ----------

fun dueFromOffset(offsetDays: Int, minuteOfDay: Int, isAllDay: Boolean, now: Long): Long {
    // A return value of 0 means no due date, matching the dueAt > 0 test in nodeFromTask.
    if (offsetDays == NO_DUE_OFFSET || kotlin.math.abs(offsetDays) > OFFSET_LIMIT_DAYS) return 0L
    val day = Dates.startOfDay(now).let { Dates.addDays(it, offsetDays.toLong()) }
    // All-day items are due at the start of the day. Otherwise, offset 2 with minute 870 gives
    // 14:30 two days after the day of now.
    return if (isAllDay) day else Dates.dayAt(day, minuteOfDay / 60, minuteOfDay % 60)
}

/**
 * 把模板实例化为草稿方案（纯数据）。子任务至多 50 个，超出部分舍弃并标记截断。
 */
fun planInstantiate(payload: TemplatePayload, now: Long): TemplateInstancePlan {
    val totalSubs = payload.subs.size
    // The cap is applied again here because the payload may come from any source, and the
    // truncated flag reports whether subs were dropped.
    val keptSubs = if (totalSubs > TEMPLATE_MAX_SUBS) TEMPLATE_MAX_SUBS else totalSubs
    val subs = (0 until keptSubs).map { i ->
        val n = payload.subs[i]
        // Sub drafts lose their reminder and repeat rule and get true for the flag that the root
        // sets to false.
        TemplateDraft(
            n.title, n.note, n.priority, n.category, -1, "",
            n.isAllDay, dueFromOffset(n.dueOffsetDays, n.dueMinuteOfDay, n.isAllDay, now),
            true, pickTags(n.tags)
        )
    }
    val root = payload.root
    val rootDraft = TemplateDraft(
        root.title, root.note, root.priority, root.category, root.remindMinutes,
        root.repeatRule, root.isAllDay,
        dueFromOffset(root.dueOffsetDays, root.dueMinuteOfDay, root.isAllDay, now),
        false, pickTags(root.tags)
    )
    // The count is the root plus the kept subs; for example, 60 subs gives 51 and truncated set to
    // true.
    return TemplateInstancePlan(rootDraft, subs, 1 + subs.size, totalSubs > TEMPLATE_MAX_SUBS)
}

// ---------- 管理动作规划 ----------

/** 将 id 移动到相邻位置；两端为 no-op。返回新顺序的 id 列表。 */
fun planMove(orderedIds: List<Long>, index: Int, delta: Int): List<Long> {
    // A new copy is always returned, so the caller's list is never changed.
    val list = ArrayList(orderedIds)
    // Only single-step moves are allowed, and any other delta returns the order unchanged.
    if (delta != 1 && delta != -1) return list
    if (orderedIds.size < 2 || index < 0 || index >= orderedIds.size) return list
    val target = index + delta
    // Moving past either end is a no-op: [a,b,c] with index 2 and delta 1 targets 3 and stays
    // unchanged.
    if (target < 0 || target >= orderedIds.size) return list
    val tmp = list[index]
    list[index] = list[target]
    list[target] = tmp
    return list
}

/** 按列表顺序为每个 id 生成从 0 开始的连续序号。 */
fun planRenumber(orderedIds: List<Long>): List<TemplateOrderPair> =
    orderedIds.mapIndexed { i, id -> TemplateOrderPair(id, i) }
