/*
 * Same lookup as queryAddChildKids: children of parentId from the repository.
 */
package com.bradelor.ordo.ui.edit

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.model.Task

internal suspend fun TaskEditViewModel.queryDeleteChildKids(parentId: Long): List<Task> =
    ServiceLocator.repo.queryChildren(parentId)
