/*
 * Central animation settings: three durations, two easing curves, tween builders that pair them, a
 * bouncy spring for scale pops, and a matched enter/exit pair for content moving at the bottom.
 * The tween builders are generic, so one call serves any animated type; enterFromBottom and
 * exitToBottom both drop the slide when reduceMotion is set.
 */
package com.bradelor.ordo.ui.theme

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically

object Motion {
    // Durations in milliseconds
    const val DURATION_FAST_MS = 120
    const val DURATION_BASE_MS = 200
    const val DURATION_SLOW_MS = 320

    // Easing curves (cubic-bezier)
    val standard: Easing = CubicBezierEasing(0.2f, 0.0f, 0.0f, 1.0f)
    val emphasized: Easing = CubicBezierEasing(0.16f, 1.0f, 0.3f, 1.0f)

    // Typed tween specs (e.g. animate*AsState(animationSpec = Motion.base()))
    fun <T> fast(): TweenSpec<T> = tween(DURATION_FAST_MS, easing = standard)
    fun <T> base(): TweenSpec<T> = tween(DURATION_BASE_MS, easing = standard)
    fun <T> slow(): TweenSpec<T> = tween(DURATION_SLOW_MS, easing = emphasized)

    // Spring for a scale pop; damping 0.25 is underdamped, so the value
    // overshoots before settling.
    const val POP_DAMPING = 0.25f

    fun popSpec(): SpringSpec<Float> =
        spring(
            dampingRatio = POP_DAMPING,
            stiffness = Spring.StiffnessMedium,
        )

    // Reusable enter/exit transitions. reduceMotion=true: only a fast fade,
    // without slide.
    fun enterFromBottom(reduceMotion: Boolean): EnterTransition =
        if (reduceMotion) {
            fadeIn(animationSpec = fast(), initialAlpha = 0f)
        } else {
            // The lambda gets the full height and returns the start offset, so content starts a
            // third of its height below its place; for example, 300 px tall starts 100 px down.
            slideInVertically(animationSpec = slow()) { it / 3 } +
                fadeIn(animationSpec = base(), initialAlpha = 0f)
        }

    fun exitToBottom(reduceMotion: Boolean): ExitTransition =
        if (reduceMotion) {
            fadeOut(animationSpec = fast(), targetAlpha = 0f)
        } else {
            // Exit is quicker than enter: its slide uses base (200 ms) and its fade uses fast (120
            // ms), against a slow (320 ms) slide and a base fade on entry.
            slideOutVertically(animationSpec = base()) { it / 3 } +
                fadeOut(animationSpec = fast(), targetAlpha = 0f)
        }
}
