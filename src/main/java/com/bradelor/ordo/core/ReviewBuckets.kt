package com.bradelor.ordo.core

import com.bradelor.ordo.model.Task

/** 每日复盘的分组结果. */
data class ReviewBuckets(
    val doneItems: List<Task>,      // 今日完成(doneAt)
    val pendingItems: List<Task>,    // 今日到期仍未完
    val overdueItems: List<Task>,    // 早期逾期未完
) {
    /** 「没做完」列: 逾期在前, 今日到期在后. */
    fun undoneItems(): List<Task> = overdueItems + pendingItems
}
