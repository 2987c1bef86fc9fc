package com.bradelor.ordo.ui.list

/**
 * 任务列表内容 LazyItem 区 items
 */
object ListTabListContentDefaultKey : (Any?) -> Nothing? {
    /**
     * Returning null makes lazy items fall back to position-based keys.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
