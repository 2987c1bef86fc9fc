/*
 * Shows the fixed delete label in the theme's danger colour inside the caller's row.
 */
package com.bradelor.ordo.ui.mine

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.bradelor.ordo.ui.theme.OrdoColors

@Composable
internal fun RowScope.DeleteButtonLabel(colors: OrdoColors) {
    Text(
        "删除",
        color = colors.danger,
    )
}
