/*
 * Renders one choice chip per ThemeMode, marking the chip that equals the current theme mode as
 * selected and saving a tapped mode through settings.
 */
package com.bradelor.ordo.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.ThemeMode
import com.bradelor.ordo.core.UiPrefs

@Composable
internal fun ThemeModeChips(uiPrefs: State<UiPrefs>) {
    // Chips follow enum declaration order; every chip, including the first, gets 8dp start
    // padding.
    ThemeMode.entries.forEach { m ->
        ChoiceChip(
            label = m.label,
            selected = m == uiPrefs.value.themeMode,
            onClick = { ServiceLocator.settings.setThemeMode(m) },
            modifier = Modifier.padding(start = 8.dp),
        )
    }
}
