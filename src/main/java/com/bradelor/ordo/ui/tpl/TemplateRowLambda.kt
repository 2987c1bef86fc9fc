/*
 * Captures everything one template row needs. When called with a composer, it draws the row by
 * handing those values to TemplateRow.
 */
package com.bradelor.ordo.ui.tpl

import androidx.compose.runtime.Composer
import com.bradelor.ordo.core.TemplateRowView

internal class TemplateRowLambda(
  private val row: TemplateRowView,
  private val isFirst: Boolean,
  private val isLast: Boolean,
  private val name: String,
  private val isEditing: Boolean,
  private val onUse: () -> Unit,
  private val onMoveUp: () -> Unit,
  private val onMoveDown: () -> Unit,
  private val onStartEdit: () -> Unit,
  private val onEditingNameChange: (String) -> Unit,
  private val onConfirmRename: () -> Unit,
  private val onCancelEdit: () -> Unit,
  private val onDelete: () -> Unit,
  private val flags: Int,
  private val flags1: Int
) : Function2<Composer,Int,Unit> {
  override fun invoke(p1: Composer, p2: Int) {
    // Arguments are passed by position, so their order must match TemplateRow's parameters. flags
    // and flags1 go before the composer and p2.
    TemplateRow(row, isFirst, isLast, name, isEditing, onUse,
        onMoveUp, onMoveDown, onStartEdit, onEditingNameChange,
        onConfirmRename, onCancelEdit, onDelete, flags, flags1, p1,
        p2)
  }
}
