/*
 * Shows a centered placeholder for a screen with nothing to list: a large faint glyph, a main
 * message, and optionally a smaller second line and a brand-colored action button. Each optional
 * part is drawn only when its string is non-empty, so callers leave out parts by keeping the
 * defaults. Colors come from OrdoTokens and button shape and height from Dimens.
 */
package com.bradelor.ordo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bradelor.ordo.ui.theme.Dimens
import com.bradelor.ordo.ui.theme.OrdoTokens

/**
 * Fills all the space it is given and centers its content on both axes. onClick is reached only
 * through the action button, so it never fires when actionText is empty.
 */
@Composable
fun EmptyTip(
    tipText: String,
    subText: String = "",
    actionText: String = "",
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val colors = OrdoTokens.colors
    Column(
        modifier = modifier
            .fillMaxWidth()
            .fillMaxHeight()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(text = "\u25cc", fontSize = 48.sp, color = colors.textTertiary)
        Text(
            text = tipText,
            modifier = Modifier.padding(top = 12.dp),
            fontSize = 15.sp,
            color = colors.textSecondary,
            textAlign = TextAlign.Center,
        )
        // An empty subText drops the line entirely, so no extra 6.dp gap is left.
        if (subText.isNotEmpty()) {
            Text(
                text = subText,
                modifier = Modifier.padding(top = 6.dp),
                fontSize = 13.sp,
                color = colors.textTertiary,
                textAlign = TextAlign.Center,
            )
        }
        if (actionText.isNotEmpty()) {
            // Modifier order matters here. The top padding comes before clip and clickable, so
            // that gap is neither filled nor tappable. Clip comes before background, so the fill
            // has rounded corners. heightIn keeps the button at least Dimens.touchRow tall, and
            // the horizontal padding widens it around the label.
            Box(
                modifier = Modifier
                    .padding(top = 16.dp)
                    .clip(RoundedCornerShape(Dimens.radiusButton))
                    .background(colors.brand)
                    .clickable { onClick() }
                    .heightIn(min = Dimens.touchRow)
                    .padding(horizontal = 20.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = actionText,
                    fontSize = 14.sp,
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
