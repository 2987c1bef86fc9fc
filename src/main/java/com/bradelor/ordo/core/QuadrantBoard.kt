/*
 * Assigns open top-level tasks to four quadrants by importance and urgency, then builds one sorted
 * bucket per quadrant. A task is important when its priority is at most 1. It is urgent when it
 * has a due time no more than 24 hours ahead of now, so overdue tasks count as urgent too.
 * buildQuadrantBuckets filters, dedupes and routes tasks through quadrantOfTask, then emits the
 * buckets in QUADRANT_DEFS order.
 */
package com.bradelor.ordo.core

import com.bradelor.ordo.model.Task
import com.bradelor.ordo.model.compareTask

const val QUADRANT_Q1 = "q1"
const val QUADRANT_Q2 = "q2"
const val QUADRANT_Q3 = "q3"
const val QUADRANT_Q4 = "q4"

val QUADRANT_DEFS = listOf(
    QuadrantDefinition(QUADRANT_Q1, "重要且紧急", "马上做"),
    QuadrantDefinition(QUADRANT_Q2, "重要不紧急", "排期做"),
    QuadrantDefinition(QUADRANT_Q3, "紧急不重要", "快处理"),
    QuadrantDefinition(QUADRANT_Q4, "不重要不紧急", "有空再做"),
)

const val QUADRANT_URGENT_WINDOW_MS = 24L * 60L * 60L * 1000L
const val QUADRANT_HORIZON_DAYS = 30L
const val QUADRANT_IMPORTANT_MAX_PRIORITY = 1

fun isQuadrantImportant(task: Task): Boolean = task.priority <= QUADRANT_IMPORTANT_MAX_PRIORITY

/**
 * A due time of 0 or less means no due time. A task due 2 hours ago gives a negative gap, which
 * still passes the check.
 */
fun isQuadrantUrgent(task: Task, now: Long): Boolean = task.dueAt > 0L && task.dueAt - now <= QUADRANT_URGENT_WINDOW_MS

fun quadrantOfTask(task: Task, now: Long): String {
    val important = isQuadrantImportant(task)
    val urgent = isQuadrantUrgent(task, now)
    return when {
        important && urgent -> QUADRANT_Q1
        important -> QUADRANT_Q2
        urgent -> QUADRANT_Q3
        else -> QUADRANT_Q4
    }
}

fun compareForQuadrant(a: Task, b: Task): Int {
    // 没有截止时间的任务排在有截止时间的任务之后
    if (a.dueAt != b.dueAt) {
        if (a.dueAt <= 0L) return 1
        if (b.dueAt <= 0L) return -1
    }
    return compareTask(a, b)
}

fun buildQuadrantBuckets(tasks: List<Task>, now: Long): List<QuadrantBucket> {
    val q1 = mutableListOf<Task>(); val q2 = mutableListOf<Task>(); val q3 = mutableListOf<Task>(); val q4 = mutableListOf<Task>()
    val seen = HashSet<Long>()
    tasks.forEach { task ->
        if (task.done || task.parentId > 0L) return@forEach
        // Only the first task with a given id is kept.
        if (!seen.add(task.id)) return@forEach
        when (quadrantOfTask(task, now)) {
            QUADRANT_Q1 -> q1
            QUADRANT_Q2 -> q2
            QUADRANT_Q3 -> q3
            else -> q4
        }.add(task)
    }
    return QUADRANT_DEFS.map { def ->
        val source = when (def.key) {
            QUADRANT_Q1 -> q1
            QUADRANT_Q2 -> q2
            QUADRANT_Q3 -> q3
            else -> q4
        }
        // Sorts the mutable list in place, and the bucket then holds that same list.
        source.sortWith { a, b -> compareForQuadrant(a, b) }
        QuadrantBucket(def.key, def.title, def.hint, source)
    }
}
