/*
 * Wraps viewModel.confirmRename as a no-argument callback bound to one view model.
 */
package com.bradelor.ordo.ui.tpl

internal class ConfirmRenameAction(
  private val viewModel: TemplateViewModel
) : Function0<Unit> {
  override fun invoke() = viewModel.confirmRename()
}
