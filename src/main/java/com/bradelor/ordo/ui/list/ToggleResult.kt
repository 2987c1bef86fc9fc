package com.bradelor.ordo.ui.list

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.CompleteResult
import com.bradelor.ordo.core.complete

/** Completes the task with the given id at the current time. */
internal suspend fun toggleResult(id: Long): CompleteResult {
    val repo = ServiceLocator.repo
    val now = System.currentTimeMillis()
    // The outcome is returned as the CompleteResult from complete.
    return complete(repo, id, now)
}
