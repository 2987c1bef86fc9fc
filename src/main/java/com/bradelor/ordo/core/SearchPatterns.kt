/*
 * Holds up to three LIKE patterns from searchPatterns and how many are in use. Slots past
 * keywordCount stay SEARCH_NO_PATTERN.
 */
package com.bradelor.ordo.core

/** 搜索用的 LIKE 模式, 最多三个关键词; 未用到的位置为空串. */
data class SearchPatterns(
    val keywordCount: Int = 0,
    val first: String = SEARCH_NO_PATTERN,
    val second: String = SEARCH_NO_PATTERN,
    val third: String = SEARCH_NO_PATTERN,
) {
    val hasKeyword: Boolean get() = keywordCount > 0
}
