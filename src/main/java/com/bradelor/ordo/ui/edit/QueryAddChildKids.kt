/*
 * Returns the tasks the repository lists as children of parentId.
 */
package com.bradelor.ordo.ui.edit

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.model.Task

internal suspend fun TaskEditViewModel.queryAddChildKids(parentId: Long): List<Task> =
    ServiceLocator.repo.queryChildren(parentId)
