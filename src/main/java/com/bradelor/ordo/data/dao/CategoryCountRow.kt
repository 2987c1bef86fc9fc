package com.bradelor.ordo.data.dao

/** 各分类任务数 */
data class CategoryCountRow(val categoryId: Long, val total: Long, val done: Long)
