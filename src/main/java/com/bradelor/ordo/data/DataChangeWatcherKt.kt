/*
 * Lets a ViewModel rerun its reload whenever DataChangeWatcher signals a change, collecting the
 * events in viewModelScope so collection ends with the ViewModel.
 */
@file:JvmName("DataChangeWatcherKt")

package com.bradelor.ordo.data

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch

/**
 * Хелпер: перезагружать срез при изменениях данных.
 */
fun ViewModel.observeDataChanges(reload: suspend () -> Unit) {
    viewModelScope.launch {
        // Debounce folds a burst of events within 120 ms into one reload call.
        DataChangeWatcher.events
            .debounce(DataChangeWatcher.DEBOUNCE_MS)
            .collect { reload() }
    }
}
