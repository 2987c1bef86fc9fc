/*
 * Maps each category id to its color, read from the repository's category list.
 */
package com.bradelor.ordo.ui.calendar

import com.bradelor.ordo.ServiceLocator

internal suspend fun categoryColors() =
    ServiceLocator.repo.listCategories().associate { it.id to it.color }
