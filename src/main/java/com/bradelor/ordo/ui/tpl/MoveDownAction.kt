/*
 * Calls viewModel.move with the captured row's id and a step of 1. MoveUpAction passes -1 instead.
 */
package com.bradelor.ordo.ui.tpl

import com.bradelor.ordo.core.TemplateRowView

internal class MoveDownAction(
  private val viewModel: TemplateViewModel,
  private val row: TemplateRowView
) : Function0<Unit> {
  override fun invoke() = viewModel.move(row.id, 1)
}
