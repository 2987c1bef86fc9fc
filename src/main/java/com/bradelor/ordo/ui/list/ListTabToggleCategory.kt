/*
 * Callback that toggles one category's expanded state in the list view model when invoked.
 */
package com.bradelor.ordo.ui.list

import com.bradelor.ordo.model.CategoryCount

private class ListTabToggleCategory(private val viewModel: ListViewModel, private val count: CategoryCount) : Function0<Unit> {
    override fun invoke() {
        // A category id of 5 becomes the toggle key "cat:5".
        viewModel.toggleExpand("cat:" + count.categoryId)
    }
}
