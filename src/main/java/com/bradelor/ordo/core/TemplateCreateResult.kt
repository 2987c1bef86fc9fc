package com.bradelor.ordo.core

/** Result of creating a template. */
data class TemplateCreateResult(
    val ok: Boolean,
    val id: Long,
    val status: String,
    val message: String,
)
