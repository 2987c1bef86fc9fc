/*
 * Draws a single full-width lazy-list item whose centred, muted text says there are no tasks here
 * yet.
 */
package com.bradelor.ordo.ui.mine

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradelor.ordo.ui.theme.OrdoColors

@Composable
internal fun LazyItemScope.MineSheetEmpty(colors: OrdoColors) {
    run {
        // fillMaxWidth matters because TextAlign.Center only centres within the Text's own bounds.
        // The 40dp vertical padding gives the empty state visible height.
        Text(
            text = "这里还没有任务",
            color = colors.textTertiary,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 40.dp),
        )
    }
}
