package com.bradelor.ordo.ui.edit

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.model.Task

/** Loads a task by id. */
suspend fun loadTask(taskId: Long): Task? = ServiceLocator.repo.queryById(taskId)
