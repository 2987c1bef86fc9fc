@file:JvmName("PlanTodayKt")

package com.bradelor.ordo.core

/** Copy for the 计划今天 trigger + panel. */
const val PLAN_DONE_TEXT = "都安排好了"

/**
 * Shown when all candidates have been planned.
 */
const val PLAN_DONE_HINT = "今天要做的都已经排好了"

/** Undated tasks count as candidates only up to this priority. */
const val UNDATED_PRIORITY_MAX = 1

/** Trigger badge copy. [count] = candidates still to plan; empty when none. */
fun planEntryText(count: Int): String =
    if (count <= 0) "" else "计划今天 · 还有 $count 条待安排"

/** Header copy. */
fun planHeaderText(remaining: Int): String =
    if (remaining > 0) "还剩 $remaining 条" else PLAN_DONE_TEXT

/** The order the plan actions are offered in. */
val PLAN_ACTION_ORDER: List<PlanAction> = listOf(
    PlanAction.TODAY, PlanAction.TOMORROW, PlanAction.THIS_WEEK, PlanAction.LATER,
)

/**
 * Text labels for the candidate buckets.
 */
fun planBucketLabel(bucket: PlanBucket): String = when (bucket) {
    PlanBucket.OVERDUE -> "已逾期"
    PlanBucket.TODAY -> "今天"
    PlanBucket.UNDATED -> "无日期"
}

/** Snackbar copy when an action fails. */
const val PLAN_FAILED_TEXT = "安排失败，请重试"

/**
 * LATER gets its own wording because its label is not a destination. Other actions read like "已排到
 * 明天".
 */
fun planToastText(action: PlanAction): String =
    if (action == PlanAction.LATER) "已暂不安排" else "已排到 ${action.label}"
