/*
 * Renders the tab bar settings card: a small header, then two slot pickers split by a divider.
 * Each picker gets its own allowed list, its slot's current value and the other slot's value, both
 * read from the shared TabbarPrefs state. Each picker also gets a remembered callback that passes
 * its slot number to applyTabbarSlot.
 */
package com.bradelor.ordo.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradelor.ordo.core.TAB_SLOT4_ALLOW
import com.bradelor.ordo.core.TAB_SLOT5_ALLOW
import com.bradelor.ordo.core.TabbarPrefs
import com.bradelor.ordo.ui.theme.OrdoColors

// Card body for the tab bar slots: a header, then one picker for slot 4 and one for slot 5.
@Composable
internal fun ColumnScope.InteractionTabbarCardContent(
    context: Context,
    tabbar: State<TabbarPrefs>,
    colors: OrdoColors,
) {
    // The header has side and top padding but none at the bottom, so the first picker row sits
    // directly below it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, top = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "功能栏",
            color = colors.textTertiary,
            fontSize = 12.sp,
        )
        Text(
            text = "改完立即生效，重启后保持",
            color = colors.textTertiary,
            fontSize = 11.sp,
            modifier = Modifier.padding(top = 2.dp),
        )
    }
    // The callback is remembered on context and the State object, not its value, so it survives
    // recomposition. It reads tabbar.value when invoked, so it always applies against the latest
    // prefs.
    TabbarSlotRow(
        "第 4 格",
        "日历 / 四象限 二选一",
        TAB_SLOT4_ALLOW,
        tabbar.value.slot4,
        tabbar.value.slot5,
        remember(context, tabbar) {
            { v: String -> applyTabbarSlot(context, 4, v, tabbar.value); Unit }
        },
    )
    HorizontalDivider(
        color = colors.divider,
        modifier = Modifier.padding(horizontal = 16.dp),
    )
    // This row mirrors the slot 4 row with the values swapped: slot5 is current and slot4 is the
    // other slot. It passes slot number 5 to the callback.
    TabbarSlotRow(
        "第 5 格",
        "日历 / 专注 / 习惯 / 统计 / 无；选「无」则底栏只留 4 格",
        TAB_SLOT5_ALLOW,
        tabbar.value.slot5,
        tabbar.value.slot4,
        remember(context, tabbar) {
            { v: String -> applyTabbarSlot(context, 5, v, tabbar.value); Unit }
        },
    )
}
