/*
 * Inserts the child task and returns the Long from repo.insert.
 */
package com.bradelor.ordo.ui.edit

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.model.Task

internal suspend fun TaskEditViewModel.insertKid(kid: Task): Long =
    ServiceLocator.repo.insert(kid)
