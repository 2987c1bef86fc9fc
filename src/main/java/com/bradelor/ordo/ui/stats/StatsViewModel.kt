package com.bradelor.ordo.ui.stats

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.StatsRange
import com.bradelor.ordo.core.computeStats
import com.bradelor.ordo.core.countedSessionRows
import com.bradelor.ordo.core.focusStats
import com.bradelor.ordo.core.statsRangeSpan
import com.bradelor.ordo.data.FocusRepository
import com.bradelor.ordo.data.observeDataChanges

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Loads the stats screen: every task plus the counted focus sessions, plus
 * the matching focus summary for the same window. Range changes skip the
 * reload when that range is already loaded; data changes and manual refreshes
 * always reload.
 */
class StatsViewModel(app: Application) : AndroidViewModel(app) {
    private val _state = MutableStateFlow(StatsUiState())
    val state: StateFlow<StatsUiState> = _state.asStateFlow()
    private var loadJob: Job? = null

    init {
        // Reload whenever the underlying data changes.
        observeDataChanges { reload() }
    }

    /** Switch the range; no-op when the range is already on screen (after a successful load). */
    fun setRange(range: StatsRange) {
        // Only a non-null result with no error counts as loaded. A result survives a later failed
        // reload, so re-selecting that same range after a failure reloads it.
        if (range == _state.value.range && _state.value.result != null && _state.value.error == null) return
        _state.update { it.copy(range = range, loading = true) }
        reload()
    }

    fun reload() {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // Range and time are read once, so the span, the queries and the computed stats share
            // one window.
            val range = _state.value.range
            val now = System.currentTimeMillis()
            // Clears any earlier error but keeps the previous result on screen while loading.
            _state.update { it.copy(loading = true, error = null) }
            try {
                val span = statsRangeSpan(range, now)
                // Both queries run off the main thread. A failure in either reaches the catch
                // below.
                val tasks = withContext(Dispatchers.IO) { ServiceLocator.repo.queryAll() }
                val sessions = withContext(Dispatchers.IO) {
                    countedSessionRows(
                        FocusRepository.get(getApplication()).queryRange(span.start, span.end),
                    )
                }
                // Stores span.range, so state.range matches the window that was queried.
                _state.update {
                    it.copy(
                        loading = false,
                        error = null,
                        range = span.range,
                        now = now,
                        result = computeStats(tasks, sessions, span.range, now),
                        focus = focusStats(sessions, span.range, now),
                    )
                }
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                // The previous result, focus and range are kept; only the flags change.
                _state.update { it.copy(loading = false, error = STATS_LOAD_FAILED) }
            }
        }
    }
}
