/*
 * Looks up, through the shared repository, the tasks recorded as children of a parent id.
 */
package com.bradelor.ordo.ui.edit

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.model.Task

internal suspend fun deleteChildKids(parentId: Long): List<Task> =
    ServiceLocator.repo.queryChildren(parentId)
