package com.bradelor.ordo.ui.edit

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradelor.ordo.ui.theme.OrdoTokens

@Composable
private fun SelectRow(label: String, value: String, accentColor: Color, enabled: Boolean, onClick: () -> Unit) {
    val colors = OrdoTokens.colors
    // Padding follows clickable, so the 12dp of vertical padding is part of the touch area. When
    // disabled, taps are ignored but the colors stay the same.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick).padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = colors.textPrimary, fontSize = 15.sp)
        // Takes all leftover width, pushing the value and chevron to the trailing edge.
        Spacer(Modifier.weight(1f))
        Text(value, color = accentColor, fontSize = 14.sp)
        Text("›", color = colors.textTertiary, fontSize = 16.sp, modifier = Modifier.padding(start = 8.dp))
    }
}

@Composable
private fun ToggleRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    val colors = OrdoTokens.colors
    // Only the Switch reacts to taps; the label is not clickable.
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = colors.textPrimary, fontSize = 15.sp)
        Spacer(Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

@Composable
private fun ChoiceChip(label: String, selected: Boolean, selectedColor: Color, enabled: Boolean = true, onClick: () -> Unit) {
    val colors = OrdoTokens.colors
    // Order matters here: clip comes before background and clickable, so the fill and the ripple
    // follow the rounded shape. Padding comes after clickable, so the whole pill is the tap
    // target.
    Text(
        text = label,
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) selectedColor else colors.bgInput)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        color = if (selected) androidx.compose.ui.graphics.Color.White else colors.textSecondary,
        fontSize = 13.sp,
    )
}
