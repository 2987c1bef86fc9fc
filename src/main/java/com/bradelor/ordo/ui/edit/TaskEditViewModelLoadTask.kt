/*
 * Looks up one task by id; the result may be null.
 */
package com.bradelor.ordo.ui.edit

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.model.Task

internal suspend fun TaskEditViewModel.loadTaskById(taskId: Long): Task? = ServiceLocator.repo.queryById(taskId)
