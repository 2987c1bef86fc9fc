/*
 * Renders a text button that sets the shared pendingDelete state back to null when clicked. Its
 * label comes from CancelButtonLabel, wrapped in a remembered composable lambda.
 * DeletePendingAction writes a row into that same state, and this button clears it.
 */
package com.bradelor.ordo.ui.tpl

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.bradelor.ordo.core.TemplateRowView
import com.bradelor.ordo.ui.theme.OrdoColors

private class CancelButton(
  private val pendingDelete: MutableState<TemplateRowView?>,
  private val colors: OrdoColors
) : Function2<Composer,Int,Unit> {
  override fun invoke(p1: Composer, p2: Int) {
    // The body runs unless the low two change bits equal 2 and the composer allows skipping. For
    // example, p2 = 2 while skipping jumps to skipToGroupEnd, but p2 = 0 always redraws.
    if (p2 and 3 != 2 || !p1.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(-84162229, p2, -1, "com.bradelor.ordo.ui.tpl.TemplateListScreen.<anonymous> (TemplateListScreen.kt:138)")
      }
      // The key 118931374 is the same number CancelButtonLabel uses for its own trace event.
      TextButton(onClick={ pendingDelete.value = null }, content=rememberComposableLambda(118931374, true, CancelButtonLabel(colors)) as @Composable RowScope.() -> Unit)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      p1.skipToGroupEnd()
    }
  }
}
