/*
 * Shows the new-category row with the typed name and the palette color for the next index: with 4
 * categories, paletteColorFor(4). Confirm reads the name from state at click time, not composition
 * time.
 */
package com.bradelor.ordo.ui.list

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.bradelor.ordo.model.paletteColorFor

@Composable
fun LazyItemScope.ListTabNewCategoryItem(
    viewModel: ListViewModel,
    state: State<ListUiState>,
) {
    val newCategoryName = state.value.newCategoryName
    val firstFreeColor = paletteColorFor(state.value.categories.size)
    NewCategoryRow(
        name = newCategoryName,
        color = firstFreeColor,
        onNameChange = viewModel::onCategoryNameChange,
        onConfirm = { viewModel.createCategory(state.value.newCategoryName) },
        onCancel = viewModel::toggleCategoryEditor,
    )
}
