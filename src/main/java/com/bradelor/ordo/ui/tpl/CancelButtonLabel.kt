/*
 * Draws the cancel button's label as 14 sp text in the theme's secondary text color, inside the
 * button's RowScope.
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

internal class CancelButtonLabel(
  private val colors: OrdoColors
) : Function3<RowScope,Composer,Int,Unit> {
  override fun invoke(p1: RowScope, p2: Composer, p3: Int) {
    // Bits 0 and 4 decide skipping. For example, p3 = 16 may skip when the composer is skipping,
    // but p3 = 17 or 0 always redraws the text.
    if (p3 and 17 != 16 || !p2.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(118931374, p3, -1, "com.bradelor.ordo.ui.tpl.TemplateListScreen.<anonymous>.<anonymous> (TemplateListScreen.kt:139)")
      }
      Text(text="\u53d6\u6d88", color=colors.textSecondary, fontSize=14.sp)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      p2.skipToGroupEnd()
    }
  }
}
