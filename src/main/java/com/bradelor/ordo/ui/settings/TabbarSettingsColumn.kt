/*
 * Renders the tab bar settings section inside the caller's column: a caption block, then rows for
 * slots 4 and 5 separated by a divider. Each row gets its allowed choices, the slot's current
 * value, the other slot's value and a callback. The callback passes the picked string to
 * applyTabbarSlot along with the slot number and the prefs.
 */
package com.bradelor.ordo.ui.settings

import android.content.Context

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bradelor.ordo.core.TAB_SLOT4_ALLOW
import com.bradelor.ordo.core.TAB_SLOT5_ALLOW
import com.bradelor.ordo.core.TabbarPrefs
import com.bradelor.ordo.ui.theme.OrdoColors

@Composable
fun ColumnScope.TabbarSettingsColumn(context: Context, tabbar: androidx.compose.runtime.State<TabbarPrefs>, c: OrdoColors) {
    Column(modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 16.dp)) {
        Text("功能栏", color = c.textTertiary, fontSize = 12.sp)
        Text("改完立即生效，重启后保持", modifier = Modifier.padding(top = 2.dp), color = c.textTertiary, fontSize = 11.sp)
    }
    TabbarSlotRow(
        "第 4 格", "日历 / 四象限 二选一",
        TAB_SLOT4_ALLOW,
        tabbar.value.slot4, tabbar.value.slot5,
        remember(context, tabbar) { { s: String -> applyTabbarSlot(context, 4, s, tabbar.value) } },
    )
    HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), color = c.divider)
    TabbarSlotRow(
        "第 5 格", "日历 / 专注 / 习惯 / 统计 / 无；选「无」则底栏只留 4 格",
        TAB_SLOT5_ALLOW,
        tabbar.value.slot5, tabbar.value.slot4,
        remember(context, tabbar) { { s: String -> applyTabbarSlot(context, 5, s, tabbar.value) } },
    )
}
