package com.bradelor.ordo.core

import com.bradelor.ordo.model.TaskTag

const val TAG_MAX_SHOWN = 3   // 卡片 #标签 文本最多展示几个
const val TAG_MAX_PER_TASK = 5   // 单任务最多几个有效标签
const val TAG_MAX_NAME_LEN = 20  // 标签展示名长度上限（UTF-16 字符数）
const val TAG_MAX_TOTAL = 200 // 标签总数上限
const val TAG_ID_CHUNK = 200 // 按 id 分块的块大小

// 标签名不能含 # 与中英文逗号/顿号/分号
private const val TAG_FORBIDDEN = "#,，、;；"

// 合法 token：# + (非空白、非#)+
private val TAG_TOKEN_RE = Regex("#[^\\s\\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF#]+")

/** 去所有前导 # → 折叠空白 */
fun displayTagName(raw: String): String {
    var s = raw
    while (s.isNotEmpty() && s[0] == '#') s = s.substring(1)
    return jsCollapseWs(s)
}

/** 标签归一键：displayTagName + lowercase */
fun normalizeTagName(raw: String): String {
    val display = displayTagName(raw)
    return display.lowercase()
}

/** 展示名合法：非空、不含禁止字符、长度 ≤ TAG_MAX_NAME_LEN */
fun isValidTagName(name: String): Boolean {
    if (name.isEmpty()) return false
    // Length counts UTF-16 units, so a surrogate-pair emoji uses two of the 20.
    if (name.length > TAG_MAX_NAME_LEN) return false
    for (ch in name) if (TAG_FORBIDDEN.indexOf(ch) >= 0) return false
    return true
}

/**
 * 展示名去重 + 上限。归一键大小写不敏感，保留首次出现的原样；收满 TAG_MAX_PER_TASK 个
 * 不重复的有效值即停止。每项经 displayTagName 处理后再判合法。
 */
fun dedupeTagNames(raw: List<String>): List<String> {
    val result = ArrayList<String>()
    for (name in raw) {
        // Only valid, unique names are added, so invalid or duplicate entries never use up one of
        // the TAG_MAX_PER_TASK slots.
        if (result.size >= TAG_MAX_PER_TASK) break
        val trimmed = displayTagName(name)
        if (!isValidTagName(trimmed)) continue
        val key = normalizeTagName(trimmed)
        // Keys compare case-insensitively, and the first spelling seen wins.
        if (result.any { normalizeTagName(it) == key }) continue
        result.add(trimmed)
    }
    return result
}

/**
 * 从 title 解析出有效标签段。先按字面取 #[^\s#]+ 并跳过紧贴另一 #(####x)，
 * 再经 dedupeTagNames 过滤非法 / 去重 / 取前 5（这样非法 token 不挤坑位）。
 */
fun parseTagTokens(text: String): List<String> {
    val out = ArrayList<String>()
    val iter = TAG_TOKEN_RE.findAll(text)
    for (m in iter) {
        // "####x" 避免把中间 # 当新标记 → 整串原样
        if (m.range.first > 0 && text[m.range.first - 1] == '#') continue
        out += m.value // 前导 # 由 dedupeTagNames 中的 displayTagName 去掉
    }
    return dedupeTagNames(out)
}

/**
 * 从 text 移除有效标签 token，移除处以空格替代后再折叠空白。
 */
fun stripTagTokens(text: String): String {
    val valid = parseTagTokens(text).mapTo(HashSet()) { normalizeTagName(it) }
    val sb = StringBuilder()
    var last = 0
    for (m in TAG_TOKEN_RE.findAll(text)) {
        val s = m.range.first
        // 紧贴另一 # 的整串原样保留
        if (s > 0 && text[s - 1] == '#') continue
        // The keys come from the capped, deduped list. Every case-insensitive repeat of a kept tag
        // is removed too, while a sixth distinct tag stays in the text.
        if (!valid.contains(normalizeTagName(m.value))) continue
        // 仅移除有效标签；非法 token 保留原样
        sb.append(text, last, s).append(' ')
        last = m.range.last + 1
    }
    sb.append(text, last, text.length)
    return jsCollapseWs(sb.toString())
}

/** 列表卡片文本展示。多个用空格连接，超 TAG_MAX_SHOWN 补 " …" */
fun tagText(rows: List<TaskTag>, taskId: Long): String {
    var total = 0
    val names = ArrayList<String>()
    for (t in rows) if (t.taskId == taskId) {
        total += 1
        if (names.size < TAG_MAX_SHOWN) names += t.name
    }
    if (names.isEmpty()) return ""
    val sb = StringBuilder()
    for (i in names.indices) {
        if (i > 0) sb.append(' ')
        sb.append('#').append(names[i])
    }
    // total counts every row of the task, not only the ones shown.
    if (total > TAG_MAX_SHOWN) sb.append(" …")
    return sb.toString()
}

/** 列表 Chip 列表。返回最多 max 个名字，超过则补 "…" 占位项。 */
fun tagChips(rows: List<TaskTag>, taskId: Long, max: Int = TAG_MAX_SHOWN): List<String> {
    val total = rows.count { it.taskId == taskId }
    val out = ArrayList<String>()
    for (t in rows) if (t.taskId == taskId && out.size < max) out += t.name
    // 标记「还有更多」：多塞一个占位串由 UI 判断
    if (total > max) out += "…"
    return out
}

/**
 * 批量构建卡片标签 chip：按 taskId 分桶后每桶截断到 max。
 * 语义与逐 taskId 调 tagChips 一致（含 "…" 占位）。
 */
fun tagChipsByTask(rows: List<TaskTag>, max: Int = TAG_MAX_SHOWN): Map<Long, List<String>> {
    if (rows.isEmpty()) return emptyMap()
    val buckets = HashMap<Long, MutableList<String>>(rows.size)
    val totals = HashMap<Long, Int>(rows.size)
    for (t in rows) {
        totals[t.taskId] = (totals[t.taskId] ?: 0) + 1
        val bucket = buckets.getOrPut(t.taskId) { ArrayList() }
        if (bucket.size < max) bucket += t.name
    }
    for ((taskId, bucket) in buckets) {
        // The bucket can end with max + 1 entries, the last being the "…" marker.
        if ((totals[taskId] ?: 0) > max) bucket += "…"
    }
    return buckets
}
