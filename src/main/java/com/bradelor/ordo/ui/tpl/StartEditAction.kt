/*
 * Starts editing by passing the captured row's id and name, both read when invoked, to
 * viewModel.startEdit.
 */
package com.bradelor.ordo.ui.tpl

import com.bradelor.ordo.core.TemplateRowView

internal class StartEditAction(
  private val viewModel: TemplateViewModel,
  private val row: TemplateRowView
) : Function0<Unit> {
  override fun invoke() {
    viewModel.startEdit(row.id, row.name)
  }
}
