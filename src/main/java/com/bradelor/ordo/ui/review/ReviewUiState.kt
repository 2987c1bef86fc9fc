/*
 * Immutable state for one day's review screen; the three helper lists are derived on each call
 * from undoneItems plus the moved and nextIds lookups.
 */
package com.bradelor.ordo.ui.review

import com.bradelor.ordo.model.Task

data class ReviewUiState(
    val loading: Boolean = true,
    val error: String? = null,
    /** 复盘属于哪天 */
    val day: Long = 0L,
    /** 今天完成（已勾掉的） */
    val doneItems: List<Task> = emptyList(),
    /** 没做完（未完成的任务） */
    val undoneItems: List<Task> = emptyList(),
    /** 没做完的任务 -> 去向：taskId -> "tomorrow" | "week" 等 */
    val moved: Map<Long, String> = emptyMap(),
    /** 圈进下期的 taskId 集合 */
    val nextIds: Set<Long> = emptySet(),
    /** 这天是否已复盘 */
    val reviewed: Boolean = false,
    val saving: Boolean = false,
    val toast: String? = null,
    val finished: Boolean = false, // 复盘完成，收尾
) {
    /**
     * Only unfinished tasks are returned, in undoneItems order; an id in moved with no matching
     * task in undoneItems is ignored.
     */
    fun tomorrowItems(): List<Task> = undoneItems.filter { moved[it.id] == "tomorrow" }
    fun weekItems(): List<Task> = undoneItems.filter { moved[it.id] == "week" }
    fun nextItems(): List<Task> = undoneItems.filter { it.id in nextIds }
}
