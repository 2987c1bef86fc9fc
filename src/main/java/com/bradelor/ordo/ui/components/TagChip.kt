/*
 * Draws a capsule-shaped tag: a brand-light Row holding the label in brand colour and, only when
 * onRemove is given, a small tappable ✕ that calls it.
 */
package com.bradelor.ordo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradelor.ordo.ui.theme.OrdoTokens

/**
 * 标签芯片。
 * brand-light 底 + brand 字 + 胶囊圆角，
 * padding 5×10，12sp。onRemove 非空时右侧显示 ✕。
 */
@Composable
fun TagChip(
    text: String,
    onRemove: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val c = OrdoTokens.colors
    // Clip comes before background so the fill takes the capsule shape, since the 999.dp radius is
    // clamped to half the chip height. Padding comes last, so it sits inside the coloured area.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(999.dp))
            .background(c.brandLight)
            .padding(start = 10.dp, top = 5.dp, end = 8.dp, bottom = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = text,
            color = c.brand,
            fontSize = 12.sp,
        )
        if (onRemove != null) {
            // Only this ✕ is clickable, not the whole chip; its 6 dp padding comes before
            // clickable, so the gap next to the label is tappable too.
            Text(
                text = "✕",
                color = c.textTertiary,
                fontSize = 11.sp,
                modifier = Modifier
                    .padding(start = 6.dp)
                    .clickable { onRemove() },
            )
        }
    }
}
