package com.bradelor.ordo.ui.tpl

import com.bradelor.ordo.core.TemplateRowView

/**
 * UI state for the templates screen.
 */
data class TemplateUiState(
    /** e.g. "manage" or "pick" */
    val mode: String = "manage",
    val loading: Boolean = true,
    val rows: List<TemplateRowView> = emptyList(),
    val tick: Int = 0,
    val editingId: Long = 0L,
    val editingName: String = "",
    val saveName: String = "",
    val previewSummary: String = "",
    val srcId: Long = 0L,
    val busy: Boolean = false,
    val toast: String? = null,
    val finished: Boolean = false,
)
