/*
 * Renames a category through the shared repository, passing the raw name through unchanged.
 */
package com.bradelor.ordo.ui.mine

import com.bradelor.ordo.ServiceLocator

suspend fun renameCategoryOk(id: Long, rawName: String): Boolean =
    ServiceLocator.repo.renameCategory(id, rawName)
