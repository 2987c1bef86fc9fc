package com.bradelor.ordo.ui.edit

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.ui.theme.OrdoTokens

@Composable
private fun StepButton(label: String, onClick: () -> Unit) {
    val colors = OrdoTokens.colors
    // Clipping before background and clickable keeps both the fill and the press ripple inside the
    // circle. TextAlign.Center centres the label only horizontally within the 30dp box.
    Text(
        text = label,
        modifier = Modifier
            .size(30.dp)
            .clip(CircleShape)
            .background(colors.bgInput)
            .clickable { onClick() },
        color = colors.textPrimary,
        fontSize = 16.sp,
        textAlign = TextAlign.Center,
    )
}

@Composable
private fun ChildRow(
    task: Task,
    onToggle: () -> Unit,
    onDelete: () -> Unit,
) {
    val colors = OrdoTokens.colors
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Only the glyphs take taps; the row itself does not.
        Text(
            text = if (task.done) "✓" else "○",
            modifier = Modifier.clickable { onToggle() },
            color = if (task.done) colors.success else colors.textTertiary,
            fontSize = 18.sp,
        )
        // weight(1f) gives the title all leftover width, which keeps the toggle and delete glyphs
        // at the row's edges.
        Text(
            text = task.title,
            modifier = Modifier.weight(1f).padding(start = 10.dp, end = 8.dp),
            color = if (task.done) colors.textTertiary else colors.textPrimary,
            fontSize = 14.sp,
        )
        Text(
            text = "✕",
            modifier = Modifier.clickable { onDelete() },
            color = colors.textTertiary,
            fontSize = 14.sp,
        )
    }
}

@Composable
private fun CardBox(content: @Composable ColumnScope.() -> Unit) {
    // The first padding sits outside the clip, so the 16dp gap below each card stays uncoloured.
    // The second padding comes after the background, so it insets the content inside the rounded
    // card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 16.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(OrdoTokens.colors.bgCard)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

@Composable
internal fun SectionLabel(label: String) {
    Text(
        text = label,
        modifier = Modifier.padding(bottom = 10.dp),
        color = OrdoTokens.colors.textSecondary,
        fontSize = 13.sp,
    )
}
