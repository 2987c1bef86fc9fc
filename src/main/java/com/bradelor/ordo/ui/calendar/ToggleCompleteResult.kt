/*
 * Completes the given task in the shared repository, using the current time as its timestamp.
 */
package com.bradelor.ordo.ui.calendar

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.CompleteResult
import com.bradelor.ordo.core.complete

suspend fun toggleCompleteResult(id: Long): CompleteResult =
    complete(ServiceLocator.repo, id, System.currentTimeMillis())
