/*
 * Loads, through the shared repository, the tasks recorded as children of the given task's id.
 */
package com.bradelor.ordo.ui.edit

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.model.Task

internal suspend fun loadKids(task: Task): List<Task> =
    ServiceLocator.repo.queryChildren(task.id)
