package com.bradelor.ordo.core

/**
 * A decoded template payload: format tag, version, creation time, the root node and its subs.
 */
data class TemplatePayload(
    val format: String,
    val v: Int,
    val createdAt: Long,
    val root: TemplateNode,
    val subs: List<TemplateNode>,
)
