package com.bradelor.ordo.ui.edit

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.model.Task

/** Loads the tag names attached to the given task. */
suspend fun loadTaskTagNames(task: Task): List<String> = ServiceLocator.repo.listTagNames(task.id)
