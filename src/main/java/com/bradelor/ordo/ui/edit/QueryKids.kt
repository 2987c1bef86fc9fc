/*
 * Fetches a task's direct children through the shared repository.
 */
package com.bradelor.ordo.ui.edit

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.model.Task

internal suspend fun queryKids(parentId: Long): List<Task> {
    return ServiceLocator.repo.queryChildren(parentId)
}
