/*
 * Fetches the category list from the shared repository, with no filtering or sorting here.
 */
package com.bradelor.ordo.ui.mine

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.model.TaskCategory

suspend fun reloadCategoriesList(): List<TaskCategory> = ServiceLocator.repo.listCategories()
