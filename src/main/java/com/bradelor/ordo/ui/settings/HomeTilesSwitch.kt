/*
 * Renders a switch that shows and changes the home-tiles preference.
 */
package com.bradelor.ordo.ui.settings

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.UiPrefs

@Composable
internal fun HomeTilesSwitch(uiPrefs: State<UiPrefs>) {
    // checked reads uiPrefs, so the switch moves only once that state reflects the settings write.
    Switch(
        checked = uiPrefs.value.homeTiles,
        onCheckedChange = { on -> ServiceLocator.settings.setHomeTiles(on) },
    )
}
