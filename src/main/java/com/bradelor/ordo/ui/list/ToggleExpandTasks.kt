/*
 * Loads the tasks of one category from the shared repository and returns them ordered by
 * sortTasks.
 */
package com.bradelor.ordo.ui.list

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.model.sortTasks

internal suspend fun toggleExpandTasks(categoryId: Long): List<Task> {
    val repo = ServiceLocator.repo
    return sortTasks(repo.queryByCategoryId(categoryId))
}
