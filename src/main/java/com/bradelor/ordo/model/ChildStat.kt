package com.bradelor.ordo.model

/**
 * 任务列表子任务进度统计（父id + 总数/已完成）。
 */
data class ChildStat(val parentId: Long, val total: Long, val done: Long)
