package com.bradelor.ordo.core

// 导出结果：ICS 全文 + 事件统计。
// events=产出的 VEVENT 数，skipped=因无 dueAt 或超出上限被跳过的任务数，badRrule=有重复规则却无法映射为合法 RRULE 的数。
data class IcsResult(
    val text: String,
    val events: Int,
    val skipped: Int,
    val badRrule: Int
)
