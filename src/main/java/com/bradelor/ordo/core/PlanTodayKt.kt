/*
 * Builds the plan-today card's text: the entry line and header come from a count, where zero or
 * below gives an empty entry or PLAN_DONE_TEXT, and the toast comes from the chosen PlanAction.
 * PLAN_ACTION_ORDER fixes the slot order.
 */
@file:JvmName("PlanTodayKt")

package com.bradelor.ordo.core

/** 无日期任务进入计划池的优先级阈值：priority ≤ 1。 */
const val UNDATED_PRIORITY_MAX = 1

/** 卡片动作槽的展示顺序：今天 → 明天 → 这周 → 先不排。 */
val PLAN_ACTION_ORDER = listOf(PlanAction.TODAY, PlanAction.TOMORROW, PlanAction.THIS_WEEK, PlanAction.LATER)

/** 今日计划的入口文案；数量 ≤ 0 时为空串。 */
fun planEntryText(count: Int): String =
    if (count <= 0) "" else "计划今天 · 还有 $count 条待安排"

/** 卡片头部文案：还剩几条；没有剩余时为 [PLAN_DONE_TEXT]。 */
fun planHeaderText(remaining: Int): String =
    if (remaining > 0) "还剩 $remaining 条" else PLAN_DONE_TEXT

/** 安排后的 toast 文案。槽名取自 [PlanAction.label]；LATER 报“已暂不安排”。 */
fun planToastText(action: PlanAction): String =
    if (action == PlanAction.LATER) "已暂不安排" else "已排到 ${action.label}"

/** 计划池组标签。 */
fun planBucketLabel(bucket: PlanBucket): String = when (bucket) {
    // With no else branch, this when must cover every PlanBucket value to compile.
    PlanBucket.OVERDUE -> "已逾期"
    PlanBucket.TODAY -> "今天"
    PlanBucket.UNDATED -> "无日期"
}

/** 全部安排完后的提示文案。 */
const val PLAN_DONE_HINT = "今天要做的都已经排好了"

/** 「都安排好了」短文案。 */
const val PLAN_DONE_TEXT = "都安排好了"

/** 安排失败提示。 */
const val PLAN_FAILED_TEXT = "安排失败，请重试"
