/*
 * Draws the editor's nag-interval picker: NagRow lays out a card with a title, a hint or warning
 * line, and a wrapping row with one NagChip per entry of nagValues. The row keeps no state of its
 * own, so a picked value reaches the caller only through onPick. The highlight moves only when the
 * caller passes the new nagMinutes back in.
 */
package com.bradelor.ordo.ui.edit

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradelor.ordo.core.NAG_MINUTES
import com.bradelor.ordo.core.nagHint
import com.bradelor.ordo.core.nagLabel
import com.bradelor.ordo.ui.theme.OrdoTokens

/** 可选的重复催促间隔；0 = 不启用。 */
private val nagValues = listOf(0) + NAG_MINUTES

/**
 * 编辑器「重复催促」行。
 *
 * 标题右侧显示随选中间隔变化的 hint；
 * 没设置提醒（dueAt <= 0 或 remindMinutes 为 -1）时禁用选项并给提示。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun NagRow(
    nagMinutes: Int,
    dueAt: Long,
    remindMinutes: Int,
    onPick: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = OrdoTokens.colors
    // Both a due time above 0 and remindMinutes other than -1 are needed; otherwise the hint is
    // hidden and every chip ignores taps.
    val enabled = dueAt > 0L && remindMinutes != -1
    Column(
        modifier
            .fillMaxWidth()
            .padding(bottom = 16.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(palette.bgCard)
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("催促", color = palette.textSecondary, fontSize = 13.sp)
            // The weighted Spacer takes all leftover width, which pushes the hint to the right
            // edge of the title row.
            Spacer(Modifier.weight(1f))
            if (enabled) {
                Text(
                    nagHint(nagMinutes),
                    color = palette.textTertiary,
                    fontSize = 11.sp,
                    modifier = Modifier.padding(start = 8.dp),
                )
            }
        }
        // The warning shows under the title in the hint's place, so exactly one of the two lines
        // is visible at a time.
        if (!enabled) {
            Text(
                "先设置提醒才能催促",
                color = palette.warning,
                fontSize = 11.sp,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
        FlowRow(
            modifier = Modifier.padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A chip is highlighted by plain equality, so a nagMinutes of 0 lights the first chip,
            // and a value absent from nagValues lights none.
            nagValues.forEach { v ->
                NagChip(nagLabel(v), selected = nagMinutes == v, enabled = enabled) { onPick(v) }
            }
        }
    }
}

@Composable
private fun NagChip(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val palette = OrdoTokens.colors
    // Only selection picks the colours, so a disabled chip looks the same as an enabled one and
    // just ignores taps.
    val bg = when {
        selected -> palette.brand
        else -> palette.bgInput
    }
    val fg = if (selected) Color.White else palette.textSecondary
    Text(
        text = label,
        color = fg,
        fontSize = 13.sp,
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(bg)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
    )
}
