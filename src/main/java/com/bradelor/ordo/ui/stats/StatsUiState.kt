/*
 * Immutable snapshot of the stats screen, replaced through copy by StatsViewModel.
 */
package com.bradelor.ordo.ui.stats

import com.bradelor.ordo.core.FocusStats
import com.bradelor.ordo.core.StatsRange
import com.bradelor.ordo.core.StatsResult

/**
 * Defaults describe a load in progress for the weekly range, with nothing fetched yet.
 */
data class StatsUiState(
    val loading: Boolean = true,
    val error: String? = null,
    val range: StatsRange = StatsRange.WEEK,
    val now: Long = 0L,
    val result: StatsResult? = null,
    val focus: FocusStats? = null,
)
