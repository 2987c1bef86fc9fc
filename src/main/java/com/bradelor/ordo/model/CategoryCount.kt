package com.bradelor.ordo.model

/**
 * 全局分类计数（分类 id、名称、颜色、总数/已完成）。
 */
data class CategoryCount(
    val categoryId: Long = CATEGORY_NONE_ID,
    val name: String = CATEGORY_NONE_NAME,
    val color: String = "",
    val total: Long = 0L,
    val done: Long = 0L,
)
