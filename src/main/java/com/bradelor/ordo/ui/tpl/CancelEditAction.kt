/*
 * Wraps viewModel.cancelEdit as a no-argument callback bound to one view model.
 */
package com.bradelor.ordo.ui.tpl

internal class CancelEditAction(
  private val viewModel: TemplateViewModel
) : Function0<Unit> {
  override fun invoke() = viewModel.cancelEdit()
}
