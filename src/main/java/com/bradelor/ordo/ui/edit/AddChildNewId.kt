/*
 * Inserts a child task through the shared repository and returns the Long that insert yields.
 */
package com.bradelor.ordo.ui.edit

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.model.Task

internal suspend fun addChildNewId(kid: Task): Long =
    ServiceLocator.repo.insert(kid)
