/*
 * Draws the header item of a task sheet. A bold title with the task count and a smaller hint
 * beneath it fill the left side, and a close text action on the right asks the model to close the
 * sheet.
 */
package com.bradelor.ordo.ui.mine

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradelor.ordo.ui.theme.OrdoColors

@Composable
internal fun LazyItemScope.MineSheetHeader(
    colors: OrdoColors,
    model: MineViewModel,
    sheet: MineSheet,
) {
    run {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the column take only the width left after the close action is
            // measured, so long titles cannot squeeze the action.
            Column(modifier = Modifier.weight(1f)) {
                // The count comes from the sheet's task list size, e.g. title "Today" with three
                // tasks reads "Today · 3".
                Text(
                    text = "${sheet.title} · ${sheet.tasks.size}",
                    color = colors.textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = sheet.hint,
                    color = colors.textTertiary,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
            // Same closeSheet call that MineTabOpenSheetTask makes before opening a task.
            MineTextAction("关闭", colors.textSecondary, fontSize = 13, onClick = { model.closeSheet() })
        }
    }
}
