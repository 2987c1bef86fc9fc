/*
 * Renders a switch that shows and changes the reduce-motion preference.
 */
package com.bradelor.ordo.ui.settings

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.UiPrefs

@Composable
internal fun ReduceMotionSwitch(uiPrefs: State<UiPrefs>) {
    // The switch keeps no state of its own: a toggle shows only after uiPrefs carries the new
    // value.
    Switch(
        checked = uiPrefs.value.reduceMotion,
        onCheckedChange = { on -> ServiceLocator.settings.setReduceMotion(on) },
    )
}
