package com.bradelor.ordo.core

/**
 * 完整性检查输出：总检查条数、是否通过、按问题类型汇总。
 * @property checked 参与检查的任务条数（= 入参 tasks.size）。
 * @property ok 通过标记，恒等 `issues.isEmpty()`。
 * @property issues 按 [IntegrityIssue.code] 升序排序的命中项；空 → ok=true。
 */
data class IntegrityReport(
    val checked: Int,
    val ok: Boolean,
    val issues: List<IntegrityIssue>,
)
