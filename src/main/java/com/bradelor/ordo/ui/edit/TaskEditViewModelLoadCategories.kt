/*
 * Fetches the category list from the shared repository for editing.
 */
package com.bradelor.ordo.ui.edit

import com.bradelor.ordo.ServiceLocator

internal suspend fun TaskEditViewModel.loadCategories() = ServiceLocator.repo.listCategories()
