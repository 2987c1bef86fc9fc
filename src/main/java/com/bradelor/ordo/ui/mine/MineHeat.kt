/*
 * Draws a card that shows the completion streak, a grid of colored cells built from stats.counts,
 * and a footer with this week's completed count. The grid has seven rows by HEAT_WEEKS columns.
 * heatLevel turns each day's count into a level, and HeatCell turns that level into one of four
 * theme colors.
 */
package com.bradelor.ordo.ui.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bradelor.ordo.core.HEAT_WEEKS
import com.bradelor.ordo.core.HeatStats
import com.bradelor.ordo.core.heatLevel
import com.bradelor.ordo.ui.theme.OrdoTokens

@Composable
fun MineHeat(stats: HeatStats) {
    val colors = OrdoTokens.colors

    // The top padding comes before clip and background, so the 12dp gap stays outside the rounded
    // card. The second padding insets the content inside it.
    Column(
        modifier =
            Modifier.fillMaxWidth()
                .padding(top = 12.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(colors.bgCard)
                .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("完成热力图", color = colors.textPrimary, fontSize = 15.sp)
            // The weighted spacer takes up the free width, which pushes the streak text to the
            // right edge of the row.
            Spacer(Modifier.weight(1f))
            Text("连续 ${stats.streak} 天", color = colors.brand, fontSize = 12.sp)
        }

        Column(
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Counts are laid out week by week: each column is a week, each row a weekday.
            repeat(7) { row ->
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    repeat(HEAT_WEEKS) { col ->
                        val count = stats.counts.getOrElse(col * 7 + row) { 0 }
                        HeatCell(heatLevel(count))
                    }
                }
            }
        }

        Text(
            "最近 12 周 · 本周完成 ${stats.weekDone} 个",
            modifier = Modifier.padding(top = 8.dp),
            color = colors.textTertiary,
            fontSize = 11.sp,
        )
    }
}

@Composable
private fun HeatCell(level: Int) {
    val colors = OrdoTokens.colors
    // Levels 1 to 3 step through the brand shades. Any other level, including 0, falls back to the
    // input background.
    val background = when (level) {
        1 -> colors.brandLight
        2 -> colors.brand
        3 -> colors.brandDeep
        else -> colors.bgInput
    }
    // The end padding is applied before size, so each cell takes 15dp of width: a 12dp colored
    // square and a 3dp gap. Rows have no vertical gap.
    Spacer(
        modifier =
            Modifier.padding(end = 3.dp)
                .size(12.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(background),
    )
}
