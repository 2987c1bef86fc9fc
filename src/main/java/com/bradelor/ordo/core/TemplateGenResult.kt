package com.bradelor.ordo.core

/** Result of generating an instance. */
data class TemplateGenResult(
    val ok: Boolean,
    val status: String,
    val taskId: Long,
    val count: Int,
    val message: String,
)
