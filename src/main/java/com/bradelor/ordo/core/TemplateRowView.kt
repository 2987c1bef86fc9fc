package com.bradelor.ordo.core

/**
 * View-model for one template row.
 */
data class TemplateRowView(
    val id: Long,
    val name: String,
    val summary: String,
    val broken: Boolean,
)
