/*
 * Passes only the captured row's id to viewModel.use when invoked.
 */
package com.bradelor.ordo.ui.tpl

import com.bradelor.ordo.core.TemplateRowView

internal class UseRowAction(
  private val viewModel: TemplateViewModel,
  private val row: TemplateRowView
) : Function0<Unit> {
  override fun invoke() = viewModel.use(row.id)
}
