package com.bradelor.ordo.ui.edit

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.model.TaskCategory

/** Loads all categories. */
suspend fun loadCategories(): List<TaskCategory> = ServiceLocator.repo.listCategories()
