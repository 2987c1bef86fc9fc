/*
 * Renders the screen for editing the "mine" layout, turning the layout's order into rows with
 * up/down buttons and a visibility switch, followed by a reset row. The page keeps no state of its
 * own. Every edit leaves through the onMove, onToggle, onReset, onDone and onCancel callbacks, so
 * the screen only changes when the caller passes in a new layout. The header's back action cancels
 * and its trailing action completes.
 */
package com.bradelor.ordo.ui.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bradelor.ordo.core.MineItem
import com.bradelor.ordo.core.MineLayout
import com.bradelor.ordo.core.isMineVisible
import com.bradelor.ordo.core.mineItemOf
import com.bradelor.ordo.ui.theme.Dimens
import com.bradelor.ordo.ui.theme.OrdoTokens

/**
 * Two-tap ordering: ↑/↓ step a feature up/down the order, the right-hand
 * switch hides it here. The UI just calls onMove(id, ±1) and onToggle(id).
 */
@Composable
fun MineEditPage(
    layout: MineLayout,
    onMove: (String, Int) -> Unit,
    onToggle: (String) -> Unit,
    onReset: () -> Unit,
    onDone: () -> Unit,
    onCancel: () -> Unit
) {
    val t = OrdoTokens.colors
    // Rebuilt from layout.order on every recomposition, so row order always mirrors the current
    // layout; ids that mineItemOf does not recognise are dropped before indexing.
    val items = editItems(layout)

    Column(
        Modifier
            .fillMaxSize()
            .background(t.bgPage)
            .verticalScroll(rememberScrollState())
    ) {
        // Back runs onCancel and the trailing text runs onDone; this page decides nothing about
        // saving.
        MineSubHead("编辑「我的」", onBack = onCancel, backText = "取消", trailingText = "完成", onTrailingClick = onDone)

        // ── the feature list ──
        Column(
            Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 4.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(t.bgCard)
        ) {
            Text(
                "用 ↑ ↓ 调整顺序；关掉右侧开关就在这一页隐藏。",
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 4.dp),
                color = t.textTertiary,
                fontSize = 11.sp
            )
            // First and last are judged on the filtered list, not on layout.order. With order [a,
            // b, x] where x is unknown, b is the last shown row, so its ↓ is disabled even though
            // x follows it in the order.
            items.forEachIndexed { index, item ->
                if (index > 0) HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), color = t.divider)
                // Visibility is read from the layout by id rather than from the item, so hidden
                // items still appear here and can be switched back on.
                EditRow(
                    item = item,
                    isFirst = index == 0,
                    isLast = index == items.size - 1,
                    visible = isMineVisible(layout, item.id),
                    onMove = onMove,
                    onToggle = onToggle
                )
            }
        }

        // ── reset ──
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, top = 12.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(t.bgCard)
                .clickable(onClick = onReset)
                .heightIn(min = 52.dp)
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weighted label pushes the hint text to the right edge. The whole row only calls
            // onReset, so restoring the order and visibility is left to the caller.
            Text("恢复默认顺序", modifier = Modifier.weight(1f), color = t.textPrimary, fontSize = 15.sp)
            Text("全部显示 ›", color = t.textTertiary, fontSize = 12.sp)
        }
    }
}

// The layout's order resolved to known items; unknown ids are skipped.
private fun editItems(layout: MineLayout): List<MineItem> = layout.order.mapNotNull(::mineItemOf)

@Composable
private fun EditRow(
    item: MineItem,
    isFirst: Boolean,
    isLast: Boolean,
    visible: Boolean,
    onMove: (String, Int) -> Unit,
    onToggle: (String) -> Unit
) {
    val t = OrdoTokens.colors
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .padding(start = 16.dp, end = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Label, then the ↑ ↓ pair, then the visibility switch.
        Text(
            item.label,
            modifier = Modifier.weight(1f),
            color = t.textPrimary,
            fontSize = 15.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // ↑ on the first row and ↓ on the last are disabled (nothing
        // to move into).
        MoveButton("↑", enabled = !isFirst) { onMove(item.id, -1) }
        // Each tap asks for a single step, -1 for up and +1 for down. A disabled button never
        // fires, so the first row never sends -1 and the last never sends +1.
        MoveButton("↓", enabled = !isLast) { onMove(item.id, 1) }
        // onToggle flips the item rather than setting a value, so it is only called when the
        // requested state differs from the shown one. This keeps a repeated or stale callback from
        // flipping the item back.
        Switch(
            checked = visible,
            onCheckedChange = { if (it != visible) onToggle(item.id) },
            modifier = Modifier.padding(start = 4.dp)
        )
    }
}

@Composable
private fun MoveButton(label: String, enabled: Boolean, onClick: () -> Unit) {
    val t = OrdoTokens.colors
    // The box is at least Dimens.touchRow in both directions, giving a single-glyph label a
    // full-size touch target; when not enabled, clickable ignores taps.
    Box(
        Modifier
            .heightIn(min = Dimens.touchRow)
            .widthIn(min = Dimens.touchRow)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Colour is the only visual cue for the disabled state, using brand when enabled and
        // tertiary text when not.
        Text(label, color = if (enabled) t.brand else t.textTertiary, fontSize = 16.sp)
    }
}
