package com.bradelor.ordo.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Field-for-field match of the light and dark palettes, so either can be swapped in.
 *
 * 颜色令牌 通过 CompositionLocal 提供；代码通过 [OrdoTokens] 读取。
 */
@Immutable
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
