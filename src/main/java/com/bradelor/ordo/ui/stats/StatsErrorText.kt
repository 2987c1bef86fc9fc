package com.bradelor.ordo.ui.stats

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.bradelor.ordo.ui.theme.OrdoColors

/** Body of the stat card shown when loading the stats failed. */
@Composable
internal fun ColumnScope.StatsErrorText(
    colors: OrdoColors,
    error: String,
) {
    // The message is shown verbatim, so any wording or localisation must happen before it reaches
    // this composable.
    Text(
        text = error,
        color = colors.textSecondary,
        fontSize = 13.sp,
    )
}
