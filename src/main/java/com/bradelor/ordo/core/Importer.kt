package com.bradelor.ordo.core

import com.bradelor.ordo.data.OrdoRepository
import kotlin.math.floor

private const val TAG_COLOR_FALLBACK = "brand"
private const val CATEGORY_FALLBACK = "work"

private const val E_JSON = "E1"
private const val E_FORMAT = "E2"
private const val E_VERSION = "E3"
private const val E_ARRAYS = "E4"
private const val E_NO_ROW = "E6"
private const val FAIL_RATE_LIMIT = 0.05
private const val FAIL_STREAK_LIMIT = 20
private const val NOTE_MAX_LEN = 2000
private const val PARENT_CHAIN_GUARD = 32
private const val PRIORITY_MAX = 3
private const val PRIORITY_MIN = 0
private const val PRIORITY_NORMAL = 2
private const val REMINDER_ID_LOCAL_NONE = -1
private const val TITLE_MAX_LEN = 200

/** 允许的提醒选项。 */
internal val REMIND_OPTIONS = listOf(-1, 0, 5, 15, 30, 60)

/**
 * -1 is in REMIND_OPTIONS, so the fallback is itself an allowed option.
 */
private const val REMIND_FALLBACK = -1

/** 以仓库构造导入落点。 */
fun storeOf(repo: OrdoRepository): ImportStore = RepoImportStore(repo)

/** 解析 JSON 文本为 [Map] 根；非对象 / 含非 String 键 / 语法错 → null。 */
internal fun parseJsonObject(text: String): Map<String, Any?>? {
    return try {
        val obj = MiniJson.parse(text) as? Map<*, *> ?: return null
        // The return inside associate exits the whole function, so one non-String key yields null
        // for the entire document.
        obj.entries.associate { (k, v) -> (k as? String ?: return null) to v }
    } catch (_: IllegalArgumentException) {
        // A syntax error and a non-object root both give null, so callers cannot tell them apart.
        null
    }
}

/** 转对象（非 Map 或含非 String 键 → null）。 */
internal fun asObject(value: Any?): Map<String, Any?>? {
    val m = value as? Map<*, *> ?: return null
    // Same early return as parseJsonObject: any non-String key makes the whole result null.
    return m.entries.associateTo(HashMap<String, Any?>()) { (k, v) -> (k as? String ?: return null) to v }
}

/** JSON number→Long；非整数/NaN/越Long范围→null。 */
internal fun asLong(value: Any?): Long? = when (value) {
    is Long -> value
    is Double -> if (value.isNaN() || value.isInfinite() || value != floor(value)) {
        null
    } else if (value > Long.MAX_VALUE.toDouble() || value < Long.MIN_VALUE.toDouble()) {
        null
    } else {
        // Only finite, integral, in-range doubles get here: 3.0 gives 3, while 3.5 already gave
        // null.
        value.toLong()
    }
    else -> null
}

/** JSON number→Double（Long 亦可）；非数→null。 */
internal fun asDouble(value: Any?): Double? = when (value) {
    is Long -> value.toDouble()
    is Double -> value
    else -> null
}

/** JSON boolean→Boolean；否则 null。 */
internal fun asBoolean(value: Any?): Boolean? = value as? Boolean
