/*
 * Flips a child task's done flag, timestamped now, and returns the repository's result.
 */
package com.bradelor.ordo.ui.edit

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.model.Task

internal suspend fun setChildDone(kid: Task): Boolean {
    return ServiceLocator.repo.setDone(kid.id, !kid.done, System.currentTimeMillis())
}
