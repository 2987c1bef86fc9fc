/*
 * Serves as the background slot of a swipe-to-dismiss row: it reads which way the row is being
 * swiped, asks prefs for that side's action and draws it.
 */
package com.bradelor.ordo.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.runtime.Composable
import com.bradelor.ordo.core.UiPrefs

internal class DismissBackgroundContent(
    val dismissState: SwipeToDismissBoxState,
    val prefs: UiPrefs,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Anything but EndToStart counts as right, so Settled shows the right-swipe action.
        val isRight = dismissState.dismissDirection != SwipeToDismissBoxValue.EndToStart
        // The same isRight flag chooses the action and tells DismissBackground which side to draw.
        val action = prefs.swipeAction(isRight)
        DismissBackground(action, isRight)
    }
}
