/*
 * Click callback that toggles one category's expansion through the key "cat:" plus its id, e.g.
 * cat:3.
 */
package com.bradelor.ordo.ui.list

import com.bradelor.ordo.model.CategoryCount

/**
 * 切换分类的展开状态。
 */
class ListTabCategoryToggle(
    private val viewModel: ListViewModel,
    private val count: CategoryCount,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleExpand("cat:${count.categoryId}")
    }
}
