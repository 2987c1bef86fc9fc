/*
 * Draws a 14 sp text label in the theme's danger color, inside a RowScope, with the same skip and
 * trace handling as CancelButtonLabel.
 */
package com.bradelor.ordo.ui.tpl

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.sp
import com.bradelor.ordo.ui.theme.OrdoColors

private class DeleteButtonLabel(
  private val colors: OrdoColors
) : Function3<RowScope,Composer,Int,Unit> {
  override fun invoke(p1: RowScope, p2: Composer, p3: Int) {
    // With p3 = 16 the body may skip while the composer is skipping, but any value whose masked
    // bits differ, such as 17, draws the text.
    if (p3 and 17 != 16 || !p2.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(1099886188, p3, -1, "com.bradelor.ordo.ui.tpl.TemplateListScreen.<anonymous>.<anonymous> (TemplateListScreen.kt:149)")
      }
      Text(text="\u5220\u9664", color=colors.danger, fontSize=14.sp)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      p2.skipToGroupEnd()
    }
  }
}
