package com.bradelor.ordo.core

/**
 * Pure Kotlin representation of a template instance creation plan.
 */
data class TemplateInstancePlan(
    val root: TemplateDraft,
    val subs: List<TemplateDraft>,
    val count: Int,
    val truncated: Boolean
)
