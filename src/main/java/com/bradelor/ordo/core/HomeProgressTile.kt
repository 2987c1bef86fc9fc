/*
 * Holds today's done and total counts, and derives a fraction clamped to 0..1, a "done/total"
 * label and a finished message.
 */
package com.bradelor.ordo.core

// 首页"今日进度"磁贴：已完成/总数，fraction = done/total(限制在 0..1)
data class HomeProgressTile(val done: Int, val total: Int) {
    val fraction: Float = if (total > 0) (done.toFloat() / total).coerceIn(0f, 1f) else 0f
    val text: String = "$done/$total"
    val doneText: String = if (total > 0 && done >= total) "今天都做完了" else ""
}
