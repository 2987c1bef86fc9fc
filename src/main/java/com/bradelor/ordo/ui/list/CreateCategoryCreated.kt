/*
 * Creates a category from the raw name through the shared repository, stamped with the current
 * epoch-millisecond time.
 */
package com.bradelor.ordo.ui.list

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.model.TaskCategory

internal suspend fun createCategoryCreated(rawName: String): TaskCategory? {
    val repo = ServiceLocator.repo
    val now = System.currentTimeMillis()
    return repo.createCategory(rawName, now)
}
