package com.bradelor.ordo.core

import com.bradelor.ordo.model.ImportCounts

/** 导入总结果。 */
data class ImportResult(
    val status: String,
    val errorCode: String,
    val total: Int,
    val counts: ImportCounts,
    val ms: Long,
)
