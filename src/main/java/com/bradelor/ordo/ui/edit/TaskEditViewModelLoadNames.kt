/*
 * Fetches the tag names stored under the given task's id.
 */
package com.bradelor.ordo.ui.edit

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.model.Task

internal suspend fun TaskEditViewModel.loadTagNames(task: Task) = ServiceLocator.repo.listTagNames(task.id)
