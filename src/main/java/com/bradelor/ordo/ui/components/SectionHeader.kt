/*
 * Draws a group heading as a full-width Row that pads one Text set in the theme's secondary text
 * colour at 13sp medium weight.
 */
package com.bradelor.ordo.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradelor.ordo.ui.theme.OrdoTokens

/**
 * 分组标题。
 * 13sp Medium，
 * padding-top 16 / bottom 8 / horizontal 16。颜色 textSecondary。
 */
@Composable
fun SectionHeader(
    text: String,
    modifier: Modifier = Modifier,
) {
    val c = OrdoTokens.colors
    // The caller's modifier is applied first, so any size or padding it carries sits outside the
    // full-width fill and the 16/16/16/8 dp inset added here.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 8.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The Text has no line limit or fixed width, so a long heading wraps inside the padded Row
        // instead of being cut off.
        Text(
            text = text,
            color = c.textSecondary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
