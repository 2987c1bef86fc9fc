/*
 * Feeds the current query and the creatingCategory flag into SearchRow; typing goes to
 * onQueryChange and the row's toggle calls toggleCategoryEditor.
 */
package com.bradelor.ordo.ui.list

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/**
 * 搜索框，可切换"新建分类"区域。
 */
@Composable
fun LazyItemScope.ListTabSearchItem(
    viewModel: ListViewModel,
    state: State<ListUiState>,
) {
    val query = state.value.query
    val creatingCategory = state.value.creatingCategory
    SearchRow(
        query = query,
        expanded = creatingCategory,
        onQueryChange = viewModel::onQueryChange,
        onToggle = viewModel::toggleCategoryEditor,
    )
}
