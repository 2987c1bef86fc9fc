/*
 * Draws the app's floating add button, a Material 3 FloatingActionButton that takes its size and
 * corner radius from Dimens and its fill from the brand color. It shows a bold plus sign and
 * passes clicks straight to the caller's onClick.
 */
package com.bradelor.ordo.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.bradelor.ordo.ui.theme.Dimens
import com.bradelor.ordo.ui.theme.OrdoTokens

@Composable
fun OrdoFab(onClick: () -> Unit, modifier: Modifier = Modifier) {
    val colors = OrdoTokens.colors
    FloatingActionButton(
        onClick = onClick,
        modifier = modifier.size(Dimens.fabSize),
        shape = RoundedCornerShape(Dimens.fabRadius),
        containerColor = colors.brand,
        contentColor = Color.White,
    ) {
        // No color is set here, so the text takes the white contentColor that the button provides.
        Text(text = "+", fontSize = 24.sp, fontWeight = FontWeight.Bold)
    }
}
