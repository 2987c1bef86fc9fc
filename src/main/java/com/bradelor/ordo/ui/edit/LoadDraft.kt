package com.bradelor.ordo.ui.edit

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.model.Task

/** Loads the task referenced by the current edit state. */
suspend fun loadDraft(state: TaskEditUiState): Task? = ServiceLocator.repo.queryById(state.taskId)
