/*
 * Draws the top bar of the habit list: an optional back control, a title, and an edit-mode hint
 * laid out in one row. Helper lambdas read the current HabitUiState from a State and send a back
 * press either to the view model's closeEdit or to the close callback. Because the state is read
 * when back is pressed, the choice follows the latest editing flag.
 */
package com.bradelor.ordo.ui.habit

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradelor.ordo.ui.theme.OrdoTokens

/**
 * The 44 dp back box fits inside this fixed bar height.
 */
private val rowHeight = 48.dp

/**
 * Reads value at call time, so each caller gets the current snapshot rather than one captured
 * earlier.
 */
private val uiState: (State<HabitUiState>) -> HabitUiState = { s -> s.value }

// Back leaves edit mode first; only outside edit mode does it close the screen.
private val onBackPressed: (HabitViewModel, () -> Unit, State<HabitUiState>) -> Unit = { viewModel, onClose, state ->
    if ((uiState(state)).editing) viewModel.closeEdit() else onClose()
}

@Composable
private fun HabitTopBar(editing: Boolean, showBack: Boolean, onBack: () -> Unit) {
    val c = OrdoTokens.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(rowHeight)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Back button
        if (showBack) {
            // The box gives a larger touch target than the glyph, and semantics labels it for
            // screen readers.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clickable(onClick = onBack)
                    .semantics { contentDescription = "返回" },
                contentAlignment = Alignment.Center,
            ) {
                Text("‹", fontSize = 28.sp, color = c.textPrimary)
            }
        }

        // With equal weights, this spacer and the one after the title split the leftover width
        // evenly. The title is therefore centered between the back box and the hint, and matches
        // the screen center only when both sides are the same width.
        Spacer(Modifier.weight(1f))

        // Centered title
        Text("日课", fontSize = 28.sp, color = c.textPrimary, fontWeight = FontWeight.Bold)

        // When the hint text is empty, it takes almost no width, so the title shifts right
        // relative to edit mode.
        Spacer(Modifier.weight(1f))

        // Edit-mode hint, right-aligned.
        Text(
            if (editing) "编辑中" else "",
            fontSize = 12.sp,
            color = c.brand,
        )
    }
}
