/*
 * Turns raw search text into up to three escaped LIKE patterns. It also separately detects a
 * leading # and extracts a tag name. The two paths are independent: searchKeywords keeps "#work"
 * as an ordinary keyword.
 */
package com.bradelor.ordo.core

// 搜索: 按空白拆出关键词(最多 SEARCH_MAX_KEYWORDS 个), 每个转成 LIKE 模式; `#` 开头按标签搜.
const val SEARCH_MAX_KEYWORDS = 3

/** 无关键词时的占位模式. */
const val SEARCH_NO_PATTERN = ""

private val SEARCH_SPLIT = Regex("\\s+")

// LIKE 通配符转义字符.
const val SEARCH_LIKE_ESCAPE = '\\'

// 标签搜索前缀.
const val SEARCH_TAG_PREFIX = "#"

/**
 * 按空白拆分关键词: 去掉空串和只含 `#` 的, 去重, 最多 SEARCH_MAX_KEYWORDS 个.
 */
fun searchKeywords(raw: String): List<String> =
    raw.trim().split(SEARCH_SPLIT).filter { it.isNotEmpty() && it.trim('#').isNotEmpty() }
        .distinct()
        .take(SEARCH_MAX_KEYWORDS)

/**
 * `#xxx` 时返回去掉前缀并 trim 后的标签名, 否则返回空串.
 */
fun tagSearchName(raw: String): String = raw.trim().takeIf { it.startsWith(SEARCH_TAG_PREFIX) }?.substring(1)?.trim().orEmpty()

fun isTagSearch(raw: String): Boolean = tagSearchName(raw).isNotEmpty()

fun likePattern(keyword: String): String = buildString {
    keyword.forEach { ch ->
        if (ch == '%' || ch == SEARCH_LIKE_ESCAPE || ch == '_') append(SEARCH_LIKE_ESCAPE)
        append(ch)
    }
}.let { "%$it%" }

fun searchPatterns(raw: String): SearchPatterns {
    val keywords = searchKeywords(raw)
    if (keywords.isEmpty()) return SearchPatterns()
    val patterns = keywords.map(::likePattern)
    return SearchPatterns(
        keywordCount = patterns.size,
        first = patterns.getOrElse(0) { SEARCH_NO_PATTERN },
        second = patterns.getOrElse(1) { SEARCH_NO_PATTERN },
        third = patterns.getOrElse(2) { SEARCH_NO_PATTERN },
    )
}
