/*
 * Completes the task with this id through the shared repository, stamped with the current
 * wall-clock time.
 */
package com.bradelor.ordo.ui.today

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.CompleteResult
import com.bradelor.ordo.core.complete

internal suspend fun toggleResult(id: Long): CompleteResult =
    complete(ServiceLocator.repo, id, System.currentTimeMillis())
