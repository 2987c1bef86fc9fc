/*
 * Raw color constants behind the theme: light and dark sets with matching names, which OrdoTokens
 * packs field by field into lightOrdoColors and darkOrdoColors, plus a few fixed accents. Each
 * literal is 0xAARRGGBB, so the leading FF makes every color opaque.
 */
package com.bradelor.ordo.ui.theme

import androidx.compose.ui.graphics.Color

// ---- Ordo light palette -----------------------------------------------------

val lightBgPage = Color(0xFFF7F8FA)
val lightBgCard = Color(0xFFFFFFFF)
val lightBgInput = Color(0xFFF3F5F9)
val lightTextPrimary = Color(0xFF111827)
val lightTextSecondary = Color(0xFF4B5563)
val lightTextTertiary = Color(0xFF6B7280)
val lightDivider = Color(0xFFE4E8EF)
val lightBrand = Color(0xFF3355E8)
val lightBrandDeep = Color(0xFF2743C7)
val lightBrandLight = Color(0xFFEEF1FE)
val lightDanger = Color(0xFFDC2626)
val lightWarning = Color(0xFFD97706)
val lightSuccess = Color(0xFF16A34A)

// ---- Ordo dark palette ------------------------------------------------------

val darkBgPage = Color(0xFF0F1115)
val darkBgCard = Color(0xFF171A21)
val darkBgInput = Color(0xFF1E222B)
val darkTextPrimary = Color(0xFFE5E7EB)
val darkTextSecondary = Color(0xFFA1A7B3)
val darkTextTertiary = Color(0xFF8C94A0)
val darkDivider = Color(0xFF2A2F3A)
val darkBrand = Color(0xFF5B79F2)
val darkBrandDeep = Color(0xFF3355E8)
val darkBrandLight = Color(0xFF1C2340)
val darkDanger = Color(0xFFEF4444)
val darkWarning = Color(0xFFF59E0B)
val darkSuccess = Color(0xFF22C55E)

// ---- Fixed priority / category hex colors -----------------------------------

val hexP1 = Color(0xFFF97316)

/**
 * Used by categoryColor for "study" and, through it, by habitColor; unlike the palette colors, it
 * stays the same in light and dark theme.
 */
val hexCatStudy = Color(0xFF8B5CF6)

val hexCatHealth = Color(0xFFEC4899)
