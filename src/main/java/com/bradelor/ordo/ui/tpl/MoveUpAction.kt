/*
 * Calls viewModel.move with the captured row's id and a step of -1, the opposite of
 * MoveDownAction.
 */
package com.bradelor.ordo.ui.tpl

import com.bradelor.ordo.core.TemplateRowView

internal class MoveUpAction(
  private val viewModel: TemplateViewModel,
  private val row: TemplateRowView
) : Function0<Unit> {
  override fun invoke() = viewModel.move(row.id, -1)
}
