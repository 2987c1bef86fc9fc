/*
 * Deletes a category by id through the shared repository and returns the repository's Boolean
 * result.
 */
package com.bradelor.ordo.ui.mine

import com.bradelor.ordo.ServiceLocator

suspend fun deleteCategoryOk(id: Long): Boolean = ServiceLocator.repo.deleteCategory(id)
