/*
 * Maps category ids to color strings; a repeated id keeps the last.
 */
package com.bradelor.ordo.ui.calendar

import com.bradelor.ordo.ServiceLocator

internal class CategoryColorsLoader {
    suspend operator fun invoke(): Map<Long, String> =
        ServiceLocator.repo.listCategories().associate { it.id to it.color }
}
