package com.bradelor.ordo.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

val lightOrdoColors = OrdoColors(
    bgPage = lightBgPage, bgCard = lightBgCard, bgInput = lightBgInput,
    textPrimary = lightTextPrimary, textSecondary = lightTextSecondary, textTertiary = lightTextTertiary,
    divider = lightDivider,
    brand = lightBrand, brandDeep = lightBrandDeep, brandLight = lightBrandLight,
    danger = lightDanger, warning = lightWarning, success = lightSuccess,
)

val darkOrdoColors = OrdoColors(
    bgPage = darkBgPage, bgCard = darkBgCard, bgInput = darkBgInput,
    textPrimary = darkTextPrimary, textSecondary = darkTextSecondary, textTertiary = darkTextTertiary,
    divider = darkDivider,
    brand = darkBrand, brandDeep = darkBrandDeep, brandLight = darkBrandLight,
    danger = darkDanger, warning = darkWarning, success = darkSuccess,
)

/**
 * Reads outside OrdoTheme get the light palette instead of failing. Because the local is static,
 * swapping the provided value recomposes the whole subtree rather than just the readers.
 */
val localOrdoColors = staticCompositionLocalOf { lightOrdoColors }

/**
 * 设计令牌访问器。使用 `OrdoTokens.colors.brand` / `OrdoTokens.colors.bgCard` ——
 * 在 composition 内读取，跟随当前主题变化。
 */
object OrdoTokens {
    val colors: OrdoColors
        /**
         * Valid only inside a composition. It always reflects the nearest provided palette, so
         * callers should not cache it across theme changes.
         * Reads the CompositionLocal on each access, so callers must be in composition.
         */
        @Composable @ReadOnlyComposable get() = localOrdoColors.current
    // Dimens e Motion: NON wrappati -- costanti, uso diretto
    // OrdoTokens.colors.brand, Dimens.md, Motion.base()
}

/** 按优先级索引（0=P1 … 3=P4）取优先级颜色。 */
@Composable
fun priorityColor(index: Int): Color {
    val c = OrdoTokens.colors
    // Indices outside 0..3, including negatives, fall through to textTertiary.
    return when (index) {
        0 -> c.danger
        // hexP1 comes from outside the palette, so P2 stays the same in light and dark modes.
        1 -> hexP1
        2 -> c.brand
        else -> c.textTertiary
    }
}

/** 按分类取强调色。 */
@Composable
fun categoryColor(category: String): Color {
    val c = OrdoTokens.colors
    // Matching is exact and case-sensitive; any other key, including an empty one, gets
    // textTertiary.
    return when (category) {
        "work" -> c.brand
        "life" -> c.success
        "study" -> hexCatStudy
        "health" -> hexCatHealth
        else -> c.textTertiary
    }
}

/** 按习惯色 key 取颜色。 */
@Composable
fun habitColor(name: String): Color {
    val c = OrdoTokens.colors
    // "study" and "health" delegate to categoryColor so habit and category accents stay identical.
    return when (name) {
        "brand" -> c.brand
        "study" -> categoryColor("study")
        "health" -> categoryColor("health")
        "success" -> c.success
        "warning" -> c.warning
        "danger" -> c.danger
        else -> c.textTertiary
    }
}
