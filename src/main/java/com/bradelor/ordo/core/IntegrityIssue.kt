package com.bradelor.ordo.core

/** 完整性检查单条命中：问题类型 + 严重度 + 命中数量 + 命中 id 明细（升序去重）。 */
data class IntegrityIssue(
    val code: String,
    val severity: String,
    val count: Int,
    val ids: List<Long>,
)
