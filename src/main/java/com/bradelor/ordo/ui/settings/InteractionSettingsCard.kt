/*
 * Builds the interaction card as five settings rows split by inset dividers. Every control reads
 * its current value from the shared uiPrefs state and writes changes straight to
 * ServiceLocator.settings. The two swipe rows can have a write rejected, and the user is told with
 * a toast.
 */
package com.bradelor.ordo.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.UiPrefs
import com.bradelor.ordo.ui.theme.OrdoColors

/**
 * 交互设置卡：左右滑手势映射 + 首页小件区 + 待补 / 接下来列表开关。
 */
@Composable
internal fun ColumnScope.InteractionRecentCardContent(
    context: Context,
    colors: OrdoColors,
    uiPrefs: State<UiPrefs>,
) {
    // One horizontal inset, used by all four dividers so they line up.
    val padH = 16.dp
    // The first argument to setSwipe picks the direction: true sets the right swipe here and false
    // sets the left swipe below. A false return means the change was rejected, and a short toast
    // says both directions can't use the same action.
    SwipeActionRow(
        label = "右滑",
        action = uiPrefs.value.swipeRight,
        onChange = { action ->
            if (!ServiceLocator.settings.setSwipe(true, action)) {
                Toast.makeText(context, "左右滑动不能是同一个动作",
                    Toast.LENGTH_SHORT).show()
            }
        },
    )
    HorizontalDivider(modifier = Modifier.padding(horizontal = padH), color = colors.divider)
    SwipeActionRow(
        label = "左滑",
        action = uiPrefs.value.swipeLeft,
        onChange = { action ->
            if (!ServiceLocator.settings.setSwipe(false, action)) {
                Toast.makeText(context, "左右滑动不能是同一个动作",
                    Toast.LENGTH_SHORT).show()
            }
        },
    )
    HorizontalDivider(modifier = Modifier.padding(horizontal = padH), color = colors.divider)
    SettingsRow(
        title = "显示小件区",
        description = "今天页顶部三张迷你卡：进度 / 下一条 / 倒计时",
    ) {
        // HomeTilesSwitch gets the whole uiPrefs state rather than a single flag.
        HomeTilesSwitch(uiPrefs)
    }
    HorizontalDivider(modifier = Modifier.padding(horizontal = padH), color = colors.divider)
    SettingsRow(
        title = "显示待补",
        description = "列表顶部显示之前没做完（逾期）的任务",
    ) {
        // The checked value comes from uiPrefs, not from local state, so the toggle only shows
        // what the settings state holds once the write reaches it.
        Switch(
            checked = uiPrefs.value.todayShowOverdue,
            onCheckedChange = { ServiceLocator.settings.setTodayShowOverdue(it) },
        )
    }
    HorizontalDivider(modifier = Modifier.padding(horizontal = padH), color = colors.divider)
    SettingsRow(
        title = "显示接下来",
        description = "列表显示今天之后 7 天的任务",
    ) {
        // This switch works the same way as the overdue switch, writing through
        // setTodayShowUpcoming.
        Switch(
            checked = uiPrefs.value.todayShowUpcoming,
            onCheckedChange = { ServiceLocator.settings.setTodayShowUpcoming(it) },
        )
    }
}
