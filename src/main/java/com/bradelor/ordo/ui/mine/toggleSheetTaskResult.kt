/*
 * Runs the core complete function on one task with the shared repository and current time,
 * returning its CompleteResult.
 */
package com.bradelor.ordo.ui.mine

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.CompleteResult
import com.bradelor.ordo.core.complete

suspend fun toggleSheetTaskResult(id: Long): CompleteResult =
    complete(ServiceLocator.repo, id, System.currentTimeMillis())
