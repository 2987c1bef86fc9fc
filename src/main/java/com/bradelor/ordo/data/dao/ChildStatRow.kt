package com.bradelor.ordo.data.dao

/** 各父事项的子任务总数/已完成数 */
data class ChildStatRow(val parentId: Long, val total: Long, val done: Long)
