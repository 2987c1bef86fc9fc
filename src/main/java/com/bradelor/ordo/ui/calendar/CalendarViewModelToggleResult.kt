/*
 * Passes the task id, the shared repository and the current wall-clock time to core complete, and
 * returns its result.
 */
package com.bradelor.ordo.ui.calendar

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.CompleteResult

internal suspend fun CalendarViewModel.toggleResult(id: Long): CompleteResult {
    return com.bradelor.ordo.core.complete(ServiceLocator.repo, id, System.currentTimeMillis())
}
