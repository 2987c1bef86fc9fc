/*
 * Lays out two settings rows inside the caller's column, with an inset divider between them, and
 * hands the same UiPrefs state to each row's control so both read from one source of preferences.
 */
package com.bradelor.ordo.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.ThemeMode
import com.bradelor.ordo.core.UiPrefs
import com.bradelor.ordo.ui.theme.OrdoColors

/**
 * 外观设置卡：主题 + 减少动效。
 */
@Composable
internal fun ColumnScope.AppearanceCardContent(
    colors: OrdoColors,
    uiPrefs: State<UiPrefs>,
) {
    SettingsRow(
        title = "主题",
        description = "切换立即生效",
    ) {
        ThemeModeChips(uiPrefs)
    }
    // The divider is inset 16 dp on each side and colored from the passed OrdoColors, matching the
    // dividers of the interaction card.
    HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), color = colors.divider)
    SettingsRow(
        title = "减少动效",
        description = "关闭位移动画，只保留淡入",
    ) {
        ReduceMotionSwitch(uiPrefs)
    }
}
