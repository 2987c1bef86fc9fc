/*
 * Forwards each new name string unchanged to viewModel.setEditingName.
 */
package com.bradelor.ordo.ui.tpl

internal class SetEditingNameAction(
  private val viewModel: TemplateViewModel
) : Function1<String,Unit> {
  override fun invoke(p1: String) = viewModel.setEditingName(p1)
}
