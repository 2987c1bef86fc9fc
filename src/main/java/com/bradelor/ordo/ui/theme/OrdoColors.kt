package com.bradelor.ordo.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Field-for-field match of the light and dark palettes, so either can be swapped in.
 */
data class OrdoColors(
    val bgPage: Color,
    val bgCard: Color,
    val bgInput: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    val divider: Color,
    val brand: Color,
    val brandDeep: Color,
    val brandLight: Color,
    val danger: Color,
    val warning: Color,
    val success: Color,
)
