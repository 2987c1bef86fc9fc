/*
 * Fixed dp sizes for spacing, corner radii and layout, read directly as Dimens.md rather than
 * through the theme.
 */
package com.bradelor.ordo.ui.theme

import androidx.compose.ui.unit.dp

object Dimens {
    // Spacing (4 / 8 / 16 / 24 / 32)
    val xs = 4.dp
    val sm = 8.dp
    val md = 16.dp
    val lg = 24.dp
    val xl = 32.dp

    // Radius
    val radiusCard = 12.dp
    val radiusButton = 8.dp
    val radiusChip = 999.dp // pill

    // Layout
    val bottomBarHeight = 56.dp
    val dayStripHeight = 64.dp
    val cardBorder = 1.dp
    val fabSize = 56.dp
    val fabRadius = 28.dp // fabSize / 2: full circle
    val statNumber = 28.dp
    val touchRow = 44.dp
}
