package com.bradelor.ordo.core

import com.bradelor.ordo.model.BACKUP_VERSION
import com.bradelor.ordo.model.BackupCategory
import com.bradelor.ordo.model.BackupState
import com.bradelor.ordo.model.BackupTag
import com.bradelor.ordo.model.BackupTask
import com.bradelor.ordo.model.BackupTaskTag
import com.bradelor.ordo.model.CATEGORY_NONE_ID
import com.bradelor.ordo.model.CATEGORY_NONE_NAME
import com.bradelor.ordo.model.Priority
import com.bradelor.ordo.model.Tag
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.model.TaskCategory
import com.bradelor.ordo.model.TaskTag
import com.bradelor.ordo.model.categoryNameOf
import com.bradelor.ordo.model.priorityLabel
import com.bradelor.ordo.model.sortTasks

import java.util.Locale

/**
 * 备份 JSON 的组装与导出文件的生成。全部是纯函数，只依赖显式传入的数据。
 */

// ============================================================
// 备份 JSON
// ============================================================

/** 把当前全量数据组装成备份载体（任务按 id 升序，输出稳定）。 */
fun buildState(
    tasks: List<Task>,
    tags: List<Tag>,
    taskTags: List<TaskTag>,
    now: Long,
    appVersion: String,
    categories: List<TaskCategory> = emptyList(),
): BackupState =
    BackupState(
        format = "ordo-backup",
        version = BACKUP_VERSION,
        exportedAt = now,
        appVersion = appVersion,
        categories = categories
            .map { BackupCategory(it.id, it.name, it.color, it.sort) },
        tasks = sortById(tasks).map { it.toBackupTask() },
        tags = tags.map { it.toBackupTag() },
        taskTags = taskTags.map { it.toBackupTaskTag() },
    )

/**
 * 手写序列化：字段固定、顺序固定，值都是数字 / 字符串 / 布尔；
 * 自己处理 JSON 字符串转义。
 */
fun toJson(state: BackupState): String =
    buildString(capacity = 1024) {
        append("""{"format":""").appendJsonString(state.format)
        append(""","version":""").append(state.version)
        append(""","exportedAt":""").append(state.exportedAt)
        append(""","appVersion":""").appendJsonString(state.appVersion)
        append(""","categories":[""")
        state.categories.forEachIndexed { i, c ->
            if (i > 0) append(',')
            append("""{"id":""").append(c.id)
            append(""","name":""").appendJsonString(c.name)
            append(""","color":""").appendJsonString(c.color)
            append(""","sort":""").append(c.sort)
            append('}')
        }
        append("""],"tasks":[""")
        state.tasks.forEachIndexed { i, t ->
            if (i > 0) append(',')
            appendBackupTask(t)
        }
        append("""],"tags":[""")
        state.tags.forEachIndexed { i, t ->
            if (i > 0) append(',')
            append('{')
            append(""""id":""").append(t.id)
            append(""","name":""").appendJsonString(t.name)
            append(""","color":""").appendJsonString(t.color)
            append(""","createdAt":""").append(t.createdAt)
            append('}')
        }
        append("""],"taskTags":[""")
        state.taskTags.forEachIndexed { i, r ->
            if (i > 0) append(',')
            append("""{"taskId":""").append(r.taskId)
            append(""","tagId":""").append(r.tagId)
            append('}')
        }
        append("]}")
    }

// ============================================================
// CSV（Excel 友好，带 BOM）
// ============================================================

fun toCsv(
    tasks: List<Task>,
    taskTags: List<TaskTag>,
    categories: List<TaskCategory> = emptyList(),
): String {
    val tagMap = indexTagNames(taskTags)
    return buildString {
        append(BOM).append(CSV_HEADER).append(CRLF)
        sortTasks(tasks).forEach { t ->
            append(csvRow(t, csvTagText(tagNamesOf(tagMap, t.id)), categories)).append(CRLF)
        }
    }
}

// ============================================================
// 阅读版 Markdown
// ============================================================

fun toMarkdown(
    tasks: List<Task>,
    taskTags: List<TaskTag>,
    now: Long,
    categories: List<TaskCategory> = emptyList(),
): String {
    val tagMap = indexTagNames(taskTags)
    val undone = tasks.count { !it.done }
    val done = tasks.size - undone
    val usedTags = taskTags.asSequence().map { it.tagId }.toSet()

    val lines = ArrayList<String>()
    lines += MD_TITLE
    lines += ""
    lines += "> 导出时间：${Dates.formatDate(now)} ${Dates.formatTime(now)}"
    lines += "> 汇总：共 ${tasks.size} 条（未完成 $undone · 已完成 $done）· 标签 ${usedTags.size} 个"
    lines += MD_TIP
    lines += ""

    // 按"自然日(startOfDay)"分组，保证一天一组不混。无时间的收进末尾"无日期"。
    val groups = LinkedHashMap<Long, MutableList<Task>>()
    val undated = ArrayList<Task>()
    tasks.forEach { t ->
        if (t.dueAt <= 0L) undated += t
        else groups.getOrPut(Dates.startOfDay(t.dueAt)) { mutableListOf() } += t
    }
    groups.keys.sorted().forEach { day ->
        val heading = "## ${Dates.formatDate(day)} ${Dates.weekdayCn(day)}"
        appendDayGroup(lines, heading, sortTasks(groups[day]!!), tagMap, categories)
    }
    if (undated.isNotEmpty()) {
        appendDayGroup(lines, MD_NO_DATE, sortTasks(undated), tagMap, categories)
    }
    return lines.joinToString("\n")
}

// ============================================================
// iCalendar 日历文件(.ics)
// ============================================================

fun exportIcs(tasks: List<Task>, now: Long): IcsResult = buildCalendar(tasks, now)

// ============================================================
// 文件命名 / 时间戳
// ============================================================

/** 按导出类型给文件名（备份 / CSV / 阅读版 Markdown / 日历），统一带时间戳。 */
fun fileName(kind: String, now: Long): String = when (kind) {
    "csv" -> "ordo-tasks-${stamp(now)}.csv"
    "md" -> "ordo-tasks-${stamp(now)}.md"
    "ics" -> "ordo-calendar-${stamp(now)}.ics"
    else -> "ordo-backup-${stamp(now)}.json"
}

/** 稳定、可排序的本地时间戳：yyyyMMdd-HHmmss。 */
fun stamp(now: Long): String {
    val date = Dates.formatDate(now).replace("-", "")
    val time = ((now - Dates.startOfDay(now)) / 1_000).let { sec ->
        val h = sec / 3600
        val m = (sec - h * 3600) / 60
        val s = sec - h * 3600 - m * 60
        "${pad2(h)}${pad2(m)}${pad2(s)}"
    }
    return "$date-$time"
}

// ============================================================
// 内部：各格式共用的小工具
// ============================================================

private const val BOM = "﻿"          // UTF-8 BOM，Excel 据此识别 UTF-8 中文
private const val CRLF = "\r\n"
private const val CSV_TAG_SEP = " | "     // CSV 内多标签分隔
private const val MD_TIP = "> 提示：本文件为明文，请妥善保管。"
private const val MD_TITLE = "# 序 Ordo 任务清单"
private const val MD_NO_DATE = "## 无日期"

private const val CSV_HEADER =
    "任务ID,父任务ID,标题,备注,截止日期,截止时间,全天,优先级,分类,状态,完成时间,标签,重复规则,创建时间,更新时间"

/** id 升序排序（JSON 输出稳定用）。 */
private fun sortById(list: List<Task>): List<Task> =
    if (list.size > 1) list.sortedBy { it.id } else list.toList()

/** 写出带引号的 JSON 字符串，转义引号、反斜杠与控制字符。 */
private fun StringBuilder.appendJsonString(raw: String) {
    append('"')
    for (c in raw) {
        when {
            c == '"' -> append("\\\"")
            c == '\\' -> append("\\\\")
            c == '\b' -> append("\\b")
            c == '\u000C' -> append("\\f")
            c == '\n' -> append("\\n")
            c == '\r' -> append("\\r")
            c == '\t' -> append("\\t")
            c < ' ' -> append(String.format(Locale.US, "\\u%04x", c.code))
            else -> append(c)
        }
    }
    append('"')
}

private fun StringBuilder.appendBackupTask(t: BackupTask) = append('{').apply {
    append(""""id":""").append(t.id)
    append(""","title":""").appendJsonString(t.title)
    append(""","note":""").appendJsonString(t.note)
    append(""","dueAt":""").append(t.dueAt)
    // startAt 只在有效（晚于 0 且早于 dueAt）时输出。
    if (t.startAt > 0 && t.dueAt > t.startAt) append(""","startAt":""").append(t.startAt)
    append(""","isAllDay":""").append(t.isAllDay)
    append(""","remindMinutes":""").append(t.remindMinutes)
    append(""","priority":""").append(t.priority)
    append(""","category":""").appendJsonString(t.category)
    append(""","categoryId":""").append(t.categoryId)
    append(""","done":""").append(t.done)
    append(""","doneAt":""").append(t.doneAt)
    append(""","createdAt":""").append(t.createdAt)
    append(""","updatedAt":""").append(t.updatedAt)
    append(""","parentId":""").append(t.parentId)
    append(""","repeatRule":""").appendJsonString(t.repeatRule)
    append('}')
}

private fun Task.toBackupTask() =
    BackupTask(id, title, note, dueAt, startAt, isAllDay, remindMinutes, priority, category, categoryId, done, doneAt, createdAt, updatedAt, parentId, repeatRule)

private fun Tag.toBackupTag() = BackupTag(id, name, color, createdAt)

private fun TaskTag.toBackupTaskTag() = BackupTaskTag(taskId, tagId)

/** taskId -> 标签名列表（保持关联行原始顺序）。 */
private fun indexTagNames(rows: List<TaskTag>): Map<Long, List<String>> =
    rows.groupBy({ it.taskId }, { it.name })

private val NO_TAG_NAMES: List<String> = emptyList()

private fun tagNamesOf(index: Map<Long, List<String>>, taskId: Long): List<String> =
    index[taskId] ?: NO_TAG_NAMES

private fun csvTagText(names: List<String>): String =
    names.joinToString(CSV_TAG_SEP) { "#$it" }

private fun mdTagText(names: List<String>): String =
    names.joinToString(" ") { "`#${it.mdCodeText()}`" }

/** 行内 code 段内不处理反斜杠转义：只压平空白，反引号换成单引号。 */
private fun String.mdCodeText(): String =
    replace("`", "'").split('\t', '\n', '\r', ' ').filter { it.isNotEmpty() }.joinToString(" ")

private fun Task.doneStampShort(): String =
    if (dueAt > 0 && Dates.sameDay(doneAt, dueAt)) Dates.formatTime(doneAt)
    else "${Dates.formatMonthDay(doneAt)} ${Dates.formatTime(doneAt)}"

private fun Task.doneStamp(): String =
    "${Dates.formatDate(doneAt)} ${Dates.formatTime(doneAt)}"

/** CSV 单元格转义：RFC4180 双引号 + Excel 公式注入中和。 */
private fun csvCell(raw: String): String {
    val safe = if (raw.isNotEmpty() && raw[0] in "+-=@") "'$raw" else raw
    val needQuote = safe.any { it == '"' || it == ',' || it == '\n' || it == '\r' }
    return if (needQuote) "\"" + safe.replace("\"", "\"\"") + "\"" else safe
}

private fun csvRow(t: Task, tagText: String, categories: List<TaskCategory>) = listOf(
    csvCell(t.id.toString()),
    csvCell(t.parentId.toString()),
    csvCell(t.title),
    csvCell(t.note),
    csvCell(if (t.dueAt > 0) Dates.formatDate(t.dueAt) else ""),
    csvCell(if (t.dueAt <= 0 || t.isAllDay) "" else Dates.formatTime(t.dueAt)),
    csvCell(if (t.isAllDay) "是" else "否"),
    csvCell(priorityLabel(t.priority)),
    csvCell(categoryNameOf(categories, t.categoryId)),
    csvCell(if (t.done) "已完成" else "未完成"),
    csvCell(if (!t.done || t.doneAt <= 0) "" else t.doneStamp()),
    csvCell(tagText),
    csvCell(repeatLabelShort(t.repeatRule)),
    csvCell("${Dates.formatDate(t.createdAt)} ${Dates.formatTime(t.createdAt)}"),
    csvCell("${Dates.formatDate(t.updatedAt)} ${Dates.formatTime(t.updatedAt)}"),
).joinToString(",")

/** Markdown 单条勾选块的一行；标签文本由 [mdTagText] 预先拼好传入。 */
private fun mdLine(t: Task, tagText: String): String =
    buildString {
        append(if (t.done) "- [x] " else "- [ ] ")
        if (t.isAllDay && t.dueAt > 0) append("全天 ")
        else if (t.dueAt > 0) append(Dates.formatTime(t.dueAt)).append(' ')
        append(t.title.mdEscape())
        if (t.done && t.doneAt > 0) {
            append(" 已完成 ").append(t.doneStampShort())
        }
        if (tagText.isNotEmpty()) append(' ').append(tagText)
        if (t.priority != Priority.P2.value) append(" · ").append(priorityLabel(t.priority))
    }

/** 把一天的标题 + 该天任务（按分类分组）追加到行列表里。 */
private fun appendDayGroup(
    lines: MutableList<String>,
    heading: String,
    groupTasks: List<Task>,
    tagIndex: Map<Long, List<String>>,
    categories: List<TaskCategory>,
) {
    lines += heading
    lines += ""
    val byCat = groupTasks.groupBy {
        if (categories.any { c -> c.id == it.categoryId }) it.categoryId else CATEGORY_NONE_ID
    }
    categories.forEach { cat -> appendCategoryGroup(lines, cat.name, byCat[cat.id], tagIndex) }
    appendCategoryGroup(lines, CATEGORY_NONE_NAME, byCat[CATEGORY_NONE_ID], tagIndex)
}

private fun appendCategoryGroup(
    lines: MutableList<String>,
    title: String,
    groupTasks: List<Task>?,
    tagIndex: Map<Long, List<String>>,
) {
    if (groupTasks.isNullOrEmpty()) return
    lines += "### $title"
    groupTasks.forEach { t ->
        lines += mdLine(t, mdTagText(tagNamesOf(tagIndex, t.id)))
        val note = mdNoteLine(t)
        if (note.isNotEmpty()) lines += note
    }
    lines += ""
}

private fun mdNoteLine(t: Task): String =
    t.note.mdEscape().let { if (it.isEmpty()) "" else "  > $it" }

/**
 * Markdown 转义 = 防结构被破坏。
 * 压平换行/制表，转义内联语法与块前缀，保证每条 = 一个勾选块、标题/引用/列表不塌陷。
 */
private fun String.mdEscape(): String {
    // 制表、换行、回车、空格都按空白处理，连续空白压平成单个空格。
    val flat = buildString {
        var pendingSpace = false                 // 合并连续空白 → 单空格
        for (c in this@mdEscape) {
            if (c == '\t' || c == '\n' || c == '\r' || c == ' ') pendingSpace = true
            else {
                if (pendingSpace && isNotEmpty()) append(' ')     // 两词间补回单空格
                append(c); pendingSpace = false
            }
        }
    }.replace("`", "'")                          // 反引号会提前结束行内 code 段，换成单引号
    // 转义行内语法字符。
    val escaped = buildString(flat.length) {
        for (c in flat) {
            if (c == '*' || c == '<' || c == '>' || c == '[' || c == ']' || c == '_' || c == '|') append('\\')
            append(c)
        }
    }
    // 行首 # + - > 会被当成块语法，整体前面补一个反斜杠。
    return if (escaped.isNotEmpty() && (escaped[0] == '#' || escaped[0] == '+' || escaped[0] == '-' || escaped[0] == '>'))
        "\\" + escaped else escaped
}

private fun pad2(n: Long) = if (n < 10) "0$n" else n.toString()
