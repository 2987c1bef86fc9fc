package com.bradelor.ordo.model

/** 导入行为统计结果。 */
data class ImportCounts(
    val added: Int = 0,
    val updated: Int = 0,
    val skipped: Int = 0,
    val tagsAdded: Int = 0,
    val linksAdded: Int = 0,
    val skippedInvalid: Int = 0,
)
