package com.bradelor.ordo.ui.edit

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.core.freqLabel
import com.bradelor.ordo.ui.theme.OrdoTokens

/**
 * Codes stored in repFreq. Labels come from freqLabel, and "w" alone shows the weekday row below.
 */
private val freqValues = listOf("d", "w", "m")

@Composable
fun RepeatPanel(
    state: TaskEditUiState,
    viewModel: TaskEditViewModel,
    onPickUntil: () -> Unit,
) {
    val c = OrdoTokens.colors
    Column(Modifier.fillMaxWidth().padding(top = 12.dp)) {
        SectionLabel("频率")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            freqValues.forEach { f ->
                ChoiceChip(freqLabel(f), state.repFreq == f, c.brand) { viewModel.setRepFreq(f) }
            }
        }
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Reuses freqLabel for the unit, so the summary follows whichever code is selected.
            Text("间隔 · 每 ${state.repInterval}${freqLabel(state.repFreq)}", color = c.textSecondary, fontSize = 12.sp)
            Spacer(Modifier.weight(1f))
            StepButton("−") { viewModel.changeInterval(-1) }
            // Fixed 44dp box keeps the − and + buttons from shifting as the number's width
            // changes.
            Text(
                text = state.repInterval.toString(),
                modifier = Modifier.size(44.dp), color = c.textPrimary, fontSize = 14.sp, textAlign = TextAlign.Center,
            )
            StepButton("+") { viewModel.changeInterval(1) }
        }
        // Weekdays are numbered 1..7 and indexed into WEEK_DAYS as d - 1.
        if (state.repFreq == "w") {
            Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                (1..7).forEach { d ->
                    val sel = d in state.repWeekdays
                    Text(
                        text = Dates.WEEK_DAYS[d - 1],
                        modifier = Modifier
                            .padding(end = 6.dp)
                            .size(30.dp)
                            .clip(CircleShape)
                            .background(if (sel) c.brand else c.bgInput)
                            .clickable { viewModel.toggleWeekday(d) },
                        color = if (sel) Color.White else c.textSecondary,
                        fontSize = 12.sp, textAlign = TextAlign.Center,
                    )
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // A repUntil of 0 or less counts as no date. With the switch on but no date picked,
            // the summary still reads as never ending.
            Text(
                if (state.repUntilOn && state.repUntil > 0L) "结束 · 至 ${Dates.formatDate(state.repUntil)}" else "结束 · 永不",
                color = c.textSecondary, fontSize = 12.sp,
            )
            Spacer(Modifier.weight(1f))
            Switch(checked = state.repUntilOn, onCheckedChange = { viewModel.setUntilOn(it) })
        }
        if (state.repUntilOn) {
            Row(Modifier.fillMaxWidth().padding(top = 10.dp).clickable { onPickUntil() }, verticalAlignment = Alignment.CenterVertically) {
                Text("结束日期", color = c.textSecondary, fontSize = 12.sp)
                Spacer(Modifier.weight(1f))
                // The same > 0 check picks between the formatted date and a dimmed placeholder.
                Text(
                    text = if (state.repUntil > 0L) Dates.formatDate(state.repUntil) else "选择日期",
                    color = if (state.repUntil > 0L) c.textPrimary else c.textTertiary, fontSize = 13.sp,
                )
                Text("›", modifier = Modifier.padding(start = 6.dp), color = c.textTertiary, fontSize = 14.sp)
            }
        }
        // top padding comes before clip and clickable, so it stays outside the shape and touch
        // area. The vertical padding comes after clickable, so it enlarges the tappable fill.
        Text(
            text = "应用",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 14.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(c.brand)
                .clickable { viewModel.applyRepeat() }
                .padding(vertical = 10.dp),
            color = Color.White, fontSize = 14.sp, textAlign = TextAlign.Center,
        )
    }
}
