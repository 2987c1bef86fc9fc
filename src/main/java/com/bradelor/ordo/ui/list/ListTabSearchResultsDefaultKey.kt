/*
 * Maps any item to a null key, matching the (Any?) -> Nothing? type.
 */
package com.bradelor.ordo.ui.list

/**
 * 搜索结果 LazyItems 区。
 */
object ListTabSearchResultsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
