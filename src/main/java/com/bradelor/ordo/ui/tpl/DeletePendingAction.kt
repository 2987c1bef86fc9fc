/*
 * Marks its captured row as awaiting deletion by writing it into the shared pendingDelete state,
 * which CancelButton resets to null.
 */
package com.bradelor.ordo.ui.tpl

import androidx.compose.runtime.MutableState
import com.bradelor.ordo.core.TemplateRowView

internal class DeletePendingAction(
  private val row: TemplateRowView,
  private val pendingDelete: MutableState<TemplateRowView?>
) : Function0<Unit> {
  override fun invoke() {
    pendingDelete.value = row
  }
}
