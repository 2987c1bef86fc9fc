/*
 * Provides private building blocks for a task card: a round selection marker, a reader for the
 * system animator duration scale, and the coloured background shown behind a swiped card. Colours
 * come from OrdoTokens.colors, so each piece follows the theme. None of these functions keeps
 * state; each result depends only on its arguments and on what it reads at call time.
 */
package com.bradelor.ordo.ui.components

import android.content.Context
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradelor.ordo.core.SwipeAction
import com.bradelor.ordo.ui.theme.Dimens
import com.bradelor.ordo.ui.theme.OrdoTokens

private val SELECT_CIRCLE_SIZE = 20.dp

@Composable
private fun SelectCircle(selected: Boolean) {
    val c = OrdoTokens.colors
    Box(
        Modifier
            .size(SELECT_CIRCLE_SIZE)
            .clip(CircleShape)
            .background(if (selected) c.brand else Color.Transparent)
            .border(if (selected) 0.dp else 1.5.dp, c.divider, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (selected) {
            Text("✓", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}

// Falls back to 1 when the system setting cannot be read.
private fun animatorDurationScale(context: Context): Float = try {
    // The 1f default covers a missing setting, while the catch covers a RuntimeException thrown
    // during the read.
    Settings.Global.getFloat(
        context.contentResolver,
        Settings.Global.ANIMATOR_DURATION_SCALE,
        1f,
    )
} catch (_: RuntimeException) { 1f }

@Composable
private fun DismissBackground(action: SwipeAction, fromStart: Boolean) {
    val c = OrdoTokens.colors
    // This when is used as a value and has no else branch, so it must list every SwipeAction case.
    val color = when (action) {
        SwipeAction.COMPLETE -> c.success
        SwipeAction.DELETE -> c.danger
        SwipeAction.RESCHEDULE -> c.brand
    }
    val arrangement = if (fromStart) Alignment.CenterStart else Alignment.CenterEnd
    Box(
        Modifier
            .fillMaxSize()
            .padding(bottom = 8.dp)
            .clip(RoundedCornerShape(Dimens.radiusCard))
            .background(color),
        contentAlignment = arrangement,
    ) {
        // Equal 24dp start and end padding keeps the label off the edge for either alignment.
        Text(
            action.label,
            color = Color.White,
            fontSize = 14.sp,
            modifier = Modifier.padding(
                start = 24.dp,
                end = 24.dp,
            ),
        )
    }
}
