/*
 * Draws a divider and a tappable "+ 添加订阅" row at the end of a lazy list. Tapping clears the
 * caller-owned name and source inputs and sets the adding flag, so the caller can show its add
 * form. While state.value.saving is true, the tap is disabled and the label turns tertiary.
 */
package com.bradelor.ordo.ui.mine

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradelor.ordo.ui.theme.Dimens
import com.bradelor.ordo.ui.theme.OrdoColors

/** "添加订阅" item：点击清空输入并进入添加态，保存中不可点。 */
@Composable
internal fun LazyItemScope.AddSubscriptionItem(
    c: OrdoColors,
    state: State<SubscriptionUiState>,
    nameInput: MutableState<String>,
    sourceInput: MutableState<String>,
    adding: MutableState<Boolean>,
) {
    run {
        HorizontalDivider(
            modifier = Modifier.padding(vertical = 8.dp),
            color = c.divider
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The Box holds the click rather than the Row, so only the label area responds, at
            // least Dimens.touchRow tall, not the full width.
            Box(
                modifier = Modifier
                    .heightIn(min = Dimens.touchRow)
                    .clickable(enabled = !state.value.saving) {
                        // Both inputs are blanked before adding turns on, so the form opens empty
                        // instead of keeping earlier text.
                        nameInput.value = ""
                        sourceInput.value = ""
                        adding.value = true
                    },
                contentAlignment = Alignment.CenterStart
            ) {
                Text(
                    "+ 添加订阅",
                    color = if (state.value.saving) c.textTertiary else c.brand,
                    fontSize = 15.sp
                )
            }
        }
    }
}
