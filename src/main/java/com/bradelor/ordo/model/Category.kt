/*
 * Defines the fixed task categories and helpers for user-defined categories. Names are trimmed
 * before every validity, lookup and duplicate check, so spaces at either end never matter. Id 0
 * stands for the uncategorized virtual category and is also what failed lookups return. Colours
 * come from a cycling palette and convert from #RRGGBB text to opaque ARGB ints.
 */
package com.bradelor.ordo.model

/**
 * 任务分类。
 */
enum class Category(val value: String) {
    WORK("work"),
    LIFE("life"),
    STUDY("study"),
    HEALTH("health");
}

/** 分类名最大字数。 */
const val CATEGORY_NAME_MAX_LEN = 12

/** 默认色板，循环用于自建分类取色。 */
val CATEGORY_PALETTE: List<String> = listOf(
    "#A93B2F", "#B07B3E", "#44607A", "#5B7B52",
    "#7A5F8A", "#8A5F5F", "#3E6B6B", "#6B6B3E",
)

/**
 * 0xFF000000 as a signed Int; OR-ing it into an RGB value makes the colour fully opaque.
 */
private const val OPAQUE_ALPHA = -0x1000000

/** 未分类虚拟分类的稳定 id，用于侧栏虚拟列表与过滤。 */
const val CATEGORY_NONE_ID: Long = 0L

/** 未分类虚拟分类名称。 */
const val CATEGORY_NONE_NAME: String = "未分类"

/** 去除首尾空白后的名称。 */
fun normalizeCategoryName(raw: String): String = raw.trim()

/** 名称是否合法：trim 后非空且长度 ≤ [CATEGORY_NAME_MAX_LEN]。 */
fun isValidCategoryName(raw: String): Boolean {
    val s = normalizeCategoryName(raw)
    return s.isNotEmpty() && s.length <= CATEGORY_NAME_MAX_LEN
}

/** 按 id 构建分类索引；重复 id 后者覆盖前者。 */
inline fun categoryMapOf(list: List<TaskCategory>): Map<Long, TaskCategory> {
    val map = HashMap<Long, TaskCategory>(list.size)
    for (category in list) {
        map[category.id] = category
    }
    return map
}

/** 按 id 查找分类名；找不到时返回 [CATEGORY_NONE_NAME]。 */
inline fun categoryNameOf(categories: List<TaskCategory>, id: Long): String {
    return categories.find { it.id == id }?.name ?: CATEGORY_NONE_NAME
}

/** 去除首尾空白后按名称查找 id；空串或 [CATEGORY_NONE_NAME] 返回 0。 */
inline fun categoryIdByName(categories: List<TaskCategory>, name: String): Long {
    val n = normalizeCategoryName(name)
    // Empty input or the uncategorized name short-circuits to CATEGORY_NONE_ID without scanning
    // the list.
    if (n.isEmpty() || n == CATEGORY_NONE_NAME) return 0L
    return categories.find { normalizeCategoryName(it.name) == n }?.id ?: 0L
}

/** 旧版分类别名 → 默认分类名。 */
inline fun legacyCategoryName(raw: String): String? = when (raw) {
    "work" -> "工作"
    "study" -> "学习"
    "life" -> "生活"
    "health" -> "健康"
    else -> null
}

/** trim 后按名称比对 normalizeCategoryName 是否已存在。 */
inline fun isDuplicateCategoryName(existing: List<TaskCategory>, name: String): Boolean {
    val n = normalizeCategoryName(name)
    // A blank name is never reported as a duplicate; rejecting it is left to isValidCategoryName.
    if (n.isEmpty()) return false
    return existing.any { normalizeCategoryName(it.name) == n }
}

/** 按位置索引循环取色板颜色（正/负索引均安全）。 */
inline fun paletteColorFor(index: Int): String {
    val len = CATEGORY_PALETTE.size
    // Double modulo keeps the index in 0 until len; index -1 gives (-1 + 8) % 8 = 7.
    val i = ((index % len) + len) % len
    return CATEGORY_PALETTE[i]
}

/**
 * 分类色 hex → ARGB int；非法格式回退 null。
 *
 * 接受 `#RRGGBB` 6 位 hex（不支持 3 位短格式）。
 */
fun categoryColorArgb(hex: String): Int? {
    if (hex.length != 7 || hex[0] != '#') return null
    var rgb = 0
    for (i in 1..6) {
        val d = Character.digit(hex[i], 16)
        // Character.digit returns -1 for a non-hex character, which rejects the whole string.
        if (d < 0) return null
        // Each digit shifts in four bits, so "#A93B2F" builds 0xA93B2F.
        rgb = (rgb shl 4) or d
    }
    return OPAQUE_ALPHA or rgb
}
