/*
 * Builds the app's Material 3 theme from the Ordo colour tokens. The mode and the system dark
 * setting choose the dark or light token set, which is mapped into a Material colour scheme.
 * Content is wrapped in both the token provider and MaterialTheme, using ordoShapes and
 * ordoTypography. After each composition, a side effect sets the system bar icon appearance on the
 * hosting Activity's window.
 */
package com.bradelor.ordo.ui.theme

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import com.bradelor.ordo.core.DEFAULT_THEME_MODE
import com.bradelor.ordo.core.ThemeMode

/**
 * Ordo 顶层主题入口。
 *
 * 提供：
 * - [MaterialTheme] 的 colorScheme / shapes / typography（映射自本组件库令牌，
 *   系统普通控件能取到接近设计的基调）
 * - [localOrdoColors]（CompositionLocal）—— 完整颜色令牌，供精细自绘组件
 *   （按优先级底色、习惯色等）通过 [OrdoTokens] 取用
 * - 随明暗切换状态栏/导航栏图标颜色
 *
 * 不做动态色：品牌色是固定的。
 */
@Composable
fun OrdoTheme(
    mode: ThemeMode = DEFAULT_THEME_MODE,
    content: @Composable () -> Unit,
) {
    val darkTheme = mode.isDark(isSystemInDarkTheme())

    // One token set feeds both the Material scheme and the composition local, so standard widgets
    // and custom-drawn ones share the same palette.
    val ordoColors = if (darkTheme) darkOrdoColors else lightOrdoColors
    val colorScheme = if (darkTheme) darkOrdoScheme(ordoColors) else lightOrdoScheme(ordoColors)

    // 系统栏图标颜色跟随当前明暗
    val view = LocalView.current
    // Layout previews run in edit mode without a real Activity window, so the bar update is
    // skipped there.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the bar appearance is re-applied
        // when darkTheme changes.
        SideEffect {
            val window = view.context.findActivity()?.window
            if (window != null) {
                val insets = WindowCompat.getInsetsController(window, view)
                // A light appearance gives dark icons, which contrast with the light bars shown
                // when the theme is not dark.
                insets.isAppearanceLightStatusBars = !darkTheme
                insets.isAppearanceLightNavigationBars = !darkTheme
            }
        }
    }

    CompositionLocalProvider(localOrdoColors provides ordoColors) {
        MaterialTheme(
            colorScheme = colorScheme,
            shapes = ordoShapes,
            typography = ordoTypography,
            content = content,
        )
    }
}

private fun lightOrdoScheme(c: OrdoColors) = lightColorScheme(
    primary = c.brand,
    onPrimary = Color.White,
    primaryContainer = c.brandLight,
    onPrimaryContainer = c.brandDeep,
    secondary = c.brandDeep,
    onSecondary = Color.White,
    tertiary = c.success,
    onTertiary = Color.White,
    background = c.bgPage,
    onBackground = c.textPrimary,
    surface = c.bgCard,
    onSurface = c.textPrimary,
    surfaceVariant = c.bgInput,
    onSurfaceVariant = c.textSecondary,
    outline = c.divider,
    outlineVariant = c.divider,
    error = c.danger,
    onError = Color.White,
)

/**
 * Matches the light mapping except onPrimaryContainer, which uses textPrimary instead of
 * brandDeep.
 */
private fun darkOrdoScheme(c: OrdoColors) = darkColorScheme(
    primary = c.brand,
    onPrimary = Color.White,
    primaryContainer = c.brandLight,
    onPrimaryContainer = c.textPrimary,
    secondary = c.brandDeep,
    onSecondary = Color.White,
    tertiary = c.success,
    onTertiary = Color.White,
    background = c.bgPage,
    onBackground = c.textPrimary,
    surface = c.bgCard,
    onSurface = c.textPrimary,
    surfaceVariant = c.bgInput,
    onSurfaceVariant = c.textSecondary,
    outline = c.divider,
    outlineVariant = c.divider,
    error = c.danger,
    onError = Color.White,
)

/**
 * Unwraps ContextWrapper layers through baseContext until an Activity is found, and returns null
 * if the chain ends without one.
 */
private fun Context.findActivity(): Activity? {
    var ctx = this
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return ctx as? Activity
}
