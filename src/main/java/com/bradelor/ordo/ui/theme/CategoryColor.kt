package com.bradelor.ordo.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.bradelor.ordo.model.categoryColorArgb

/**
 * Resolves a category color hex string into a Compose [Color]. Values that
 * cannot be parsed fall back to the tertiary text color.
 */
@Composable
fun customCategoryColor(hex: String): Color {
    val argb = categoryColorArgb(hex)
    // Reading OrdoTokens here makes the fallback follow the active light or dark palette.
    return if (argb == null) OrdoTokens.colors.textTertiary else Color(argb)
}
