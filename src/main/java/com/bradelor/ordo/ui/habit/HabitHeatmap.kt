package com.bradelor.ordo.ui.habit

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bradelor.ordo.core.habitFreqLabel
import com.bradelor.ordo.model.HABIT_REMIND_NONE
import com.bradelor.ordo.model.Habit
import com.bradelor.ordo.ui.theme.OrdoTokens

// 12 列 × 7 行 = 84 格，列主序（前 7 格为第一列）
private const val HEAT_COLS = 12
private const val HEAT_ROWS = 7

private val cellSize = 12.dp
private val cellGap  = 3.dp

@Composable
fun habitHeatColor(count: Int): Color {
    val colors = OrdoTokens.colors
    // Buckets a count into four tones: zero or negative uses the input background, 1–2 light
    // brand, 3–5 brand, and 6 or more deep brand.
    return when {
        count <= 0   -> colors.bgInput
        count <= 2   -> colors.brandLight
        count <= 5   -> colors.brand
        else         -> colors.brandDeep
    }
}

@Composable
fun HabitHeatmap(counts: List<Int>, modifier: Modifier = Modifier) {
    // Rows are laid out outermost, so each of the 7 rows walks all 12 columns and reads every
    // seventh count.
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        for (row in 0 until HEAT_ROWS) {
            Row(horizontalArrangement = Arrangement.spacedBy(cellGap), verticalAlignment = Alignment.Top) {
                for (col in 0 until HEAT_COLS) {
                    // Column-major index: col 2, row 3 gives 2 * 7 + 3 = 17, and indices past the
                    // end of counts render as zero.
                    val idx = col * HEAT_ROWS + row
                    Box(
                        modifier = Modifier
                            .size(cellSize)
                            .clip(RoundedCornerShape(2.dp))
                            .background(habitHeatColor(if (idx in counts.indices) counts[idx] else 0))
                    )
                }
            }
        }
    }
}

@Composable
fun HabitStreakBadge(streak: Int, modifier: Modifier = Modifier) {
    val colors = OrdoTokens.colors
    // A streak of zero or less still emits an empty Text, so the badge keeps its place in the
    // layout.
    val text = if (streak > 0) "🔥 $streak 天" else ""
    Text(text = text, modifier = modifier, color = colors.brand, fontSize = 12.sp)
}

/**
 * Any negative value, including the no-reminder constant, reads as no reminder; otherwise minutes
 * since midnight become zero-padded HH:MM, e.g. 545 gives 09:05.
 */
fun remindText(minutes: Int): String = when {
    minutes == HABIT_REMIND_NONE -> "不提醒"
    minutes < 0 -> "不提醒"
    else -> { val h = minutes / 60; val m = minutes % 60; "${if (h<10) "0$h" else "$h"}:${if (m<10) "0$m" else "$m"}" }
}

fun habitSubText(habit: Habit): String {
    val freq = habitFreqLabel(habit.freq)
    // Only a non-negative reminder adds the formatted time after the frequency label.
    return if (habit.remindMinutes < 0) freq else "$freq · ${remindText(habit.remindMinutes)}"
}
