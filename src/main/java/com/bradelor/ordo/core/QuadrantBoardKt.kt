/*
 * Sorts tasks into four quadrants by importance (priority at or below 1) and urgency (a positive
 * dueAt within 24h of now). buildQuadrantBuckets filters and dedups the input, routes each task
 * through quadrantOfTask, then sorts each bucket with compareForQuadrant.
 */
@file:JvmName("QuadrantBoardKt")

package com.bradelor.ordo.core

import com.bradelor.ordo.model.Task
import com.bradelor.ordo.model.compareTask

/**
 * 四象限看板：**重要性**（优先级）× **紧急度**（截止时间）定象限；只收未完成的顶层任务。
 * 无截止日（`dueAt≤0`）不算紧急。重要性 = `priority ≤ 1`。
 */

/** 象限键。 */
const val QUADRANT_Q1 = "q1"   // 重要 + 紧急 → 马上做
const val QUADRANT_Q2 = "q2"   // 重要 + 不紧急 → 排期做
const val QUADRANT_Q3 = "q3"   // 不重要 + 紧急 → 快处理
const val QUADRANT_Q4 = "q4"   // 不重要 + 不紧急 → 有空再做

/** 重要性阈值：`priority ≤ 1`。 */
const val QUADRANT_IMPORTANT_MAX_PRIORITY = 1

/** 象限时间跨度（天）。 */
const val QUADRANT_HORIZON_DAYS = 30L

/** 紧急窗口（ms）：`dueAt − now` 不超过此值（24h）即紧急。 */
const val QUADRANT_URGENT_WINDOW_MS = 86_400_000L

/** 四个象限的定义，按 q1 → q4 顺序。 */
val QUADRANT_DEFS: List<QuadrantDefinition> = listOf(
    QuadrantDefinition(QUADRANT_Q1, "重要且紧急", "马上做"),
    QuadrantDefinition(QUADRANT_Q2, "重要不紧急", "排期做"),
    QuadrantDefinition(QUADRANT_Q3, "紧急不重要", "快处理"),
    QuadrantDefinition(QUADRANT_Q4, "不重要不紧急", "有空再做"),
)

/** 重要 = `priority ≤ 1`。 */
fun isQuadrantImportant(task: Task): Boolean = task.priority <= QUADRANT_IMPORTANT_MAX_PRIORITY

/**
 * 紧急：`dueAt>0` ∧ `dueAt − now ≤ 24h`（已逾期的同样算紧急）。
 * `dueAt≤0`（无截止日）→ 非紧急。
 */
fun isQuadrantUrgent(task: Task, now: Long): Boolean {
    val dueAt = task.dueAt
    // A dueAt of 0 or below means no deadline, so the task is never urgent.
    if (dueAt <= 0L) return false
    // With now = 0, dueAt = 86_400_000 hits the window exactly and is urgent, 86_400_001 is not;
    // an overdue task's difference is negative, so it is urgent.
    return (dueAt - now) <= QUADRANT_URGENT_WINDOW_MS
}

/** 按重要、紧急两轴归象限。 */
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

/**
 * 象限内排序：无截止日的排在有截止日的之后，其余交给 [compareTask]。
 */
fun compareForQuadrant(a: Task, b: Task): Int {
    // Only a differing dueAt lets an undated side sort last; equal dueAt values, two zeros
    // included, go straight to compareTask.
    if (a.dueAt != b.dueAt) {
        if (a.dueAt <= 0L) return 1   // 无日期垫底
        if (b.dueAt <= 0L) return -1
    }
    return compareTask(a, b)
}

/**
 * 只收未完成的顶层任务（`!done ∧ parentId≤0`），按 id 去重。
 * 按 [QUADRANT_DEFS] 固定顺序输出，每格内按 [compareForQuadrant] 排序。
 */
fun buildQuadrantBuckets(
    tasks: List<Task>,
    now: Long,
): List<QuadrantBucket> {
    val q1 = mutableListOf<Task>()
    val q2 = mutableListOf<Task>()
    val q3 = mutableListOf<Task>()
    val q4 = mutableListOf<Task>()
    val seen = HashSet<Long>()          // id 去重
    for (task in tasks) {
        if (task.done || task.parentId > 0L) continue   // 只收未完成的顶层任务
        // seen.add returns false for a repeated id, so the first kept copy wins; tasks skipped
        // above never claim an id.
        if (!seen.add(task.id)) continue
        when (quadrantOfTask(task, now)) {
            QUADRANT_Q1 -> q1 += task
            QUADRANT_Q2 -> q2 += task
            QUADRANT_Q3 -> q3 += task
            else -> q4 += task
        }
    }
    // Always yields four buckets in QUADRANT_DEFS order, empty ones included, each list sorted in
    // place first.
    return QUADRANT_DEFS.map { d ->
        val bucket = when (d.key) {
            QUADRANT_Q1 -> q1; QUADRANT_Q2 -> q2; QUADRANT_Q3 -> q3; else -> q4
        }
        bucket.sortWith { a, b -> compareForQuadrant(a, b) }
        QuadrantBucket(d.key, d.title, d.hint, bucket)
    }
}
