/*
 * Supplies each row of the templates list by looking up the row at the given index, reading the
 * shared screen state and rendering TemplateRowItem with flags and callbacks derived from it. Pick
 * mode is on only when the mode is exactly "pick", and a row counts as editing when editingId
 * equals its id. Row-specific callbacks are remembered per view model and row, so recompositions
 * reuse them and forward actions to the view model.
 */
package com.bradelor.ordo.ui.tpl

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.bradelor.ordo.core.TemplateRowView

/** Builds the `itemContent` block for the templates [LazyColumn]. */
internal class TemplateListItem(
    val items: List<TemplateRowView>,
    val viewModel: TemplateViewModel,
    val state: State<TemplateUiState>,
    val pendingDelete: MutableState<TemplateRowView?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, since List.get throws IndexOutOfBoundsException
        // otherwise.
        val tpl = items[index]
        TemplateRowItem(
            tpl = tpl,
            pickMode = state.value.mode == "pick",
            isEditing = state.value.editingId == tpl.id,
            editingName = state.value.editingName,
            busy = state.value.busy,
            onPick = remember(viewModel, tpl) { { viewModel.pick(tpl) } },
            onStartEdit = remember(viewModel, tpl) { { viewModel.startEdit(tpl) } },
            onRequestDelete = remember(viewModel, tpl) { { viewModel.requestDelete(tpl) } },
            onExport = remember(viewModel, tpl) { { viewModel.export(tpl) } },
            onEditingNameChange = remember(viewModel) { viewModel::setEditingName },
            onCommitRename = remember(viewModel) { viewModel::commitRename },
            onCancelEdit = remember(viewModel) { viewModel::cancelEdit },
            // Marks this row as awaiting delete confirmation.
            onResetRequest = remember(tpl) { { pendingDelete.value = tpl } },
        )
    }
}
