/*
 * Waits delayMs only when positive, queries the repository on the IO dispatcher, then atomically
 * updates the view model's state with the results and searching set false.
 */
package com.bradelor.ordo.ui.list

import com.bradelor.ordo.ServiceLocator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun launchSearch(
    delayMs: Long,
    model: ListViewModel,
    raw: String,
) {
    // Optional debounce before running the query.
    if (delayMs > 0L) delay(delayMs)
    val results = withContext(Dispatchers.IO) { ServiceLocator.repo.searchTasks(raw) }
    model._state.update { it.copy(searching = false, searchResults = results) }
}
