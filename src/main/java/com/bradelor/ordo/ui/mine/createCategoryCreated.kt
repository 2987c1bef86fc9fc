/*
 * Creates a category through the shared repository, stamped with the current wall-clock time in
 * milliseconds.
 */
package com.bradelor.ordo.ui.mine

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.model.TaskCategory

suspend fun createCategoryCreated(rawName: String): TaskCategory? =
    ServiceLocator.repo.createCategory(rawName, System.currentTimeMillis())
