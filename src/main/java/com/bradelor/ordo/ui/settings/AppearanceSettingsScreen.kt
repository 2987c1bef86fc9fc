/*
 * Builds the Appearance and Interaction settings pages in Compose. Each page collects settings
 * flows from ServiceLocator.settings with lifecycle awareness and places cards inside
 * SettingsPage. The Interaction page passes the tab-bar flow to its tab-bar card, and
 * applyTabbarSlot writes one slot choice, showing a toast when the value matches the other slot or
 * when the stored result differs from the request. TabbarSlotRow and SwipeActionRow draw one
 * ChoiceChip per option and hand the picked option back to the caller.
 */
package com.bradelor.ordo.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.SettingsGroup
import com.bradelor.ordo.core.SwipeAction
import com.bradelor.ordo.core.TabbarPrefs
import com.bradelor.ordo.core.tabLabel
import com.bradelor.ordo.ui.theme.OrdoTokens

// ── 外观 ──
@Composable
fun AppearanceSettingsScreen(onClose: () -> Unit) {
    val c = OrdoTokens.colors
    // The State object is passed down as is, without being unwrapped, so the card reads the
    // current value itself when it recomposes.
    val state = ServiceLocator.settings.state.collectAsStateWithLifecycle()
    SettingsPage(SettingsGroup.APPEARANCE.label, onClose) {
        SettingsCard { AppearanceCardContent(c, state) }
    }
}

// ── 交互 ──
@Composable
fun InteractionSettingsScreen(onClose: () -> Unit) {
    val c = OrdoTokens.colors
    val ctx = LocalContext.current
    val state = ServiceLocator.settings.state.collectAsStateWithLifecycle()
    val tabBar = ServiceLocator.settings.tabbar.collectAsStateWithLifecycle()
    // Collected here and handed to the timeblock card, which reads the minute values from it.
    val durations = ServiceLocator.settings.timeblockMinutes.collectAsStateWithLifecycle()
    SettingsPage(SettingsGroup.INTERACTION.label, onClose) {
        Text(
            "删除已收进长按菜单与多选，滑动手势可以留给更常用的动作",
            modifier = Modifier.padding(top = 12.dp, end = 16.dp),
            color = c.textTertiary, fontSize = 11.sp
        )
        SettingsCard { InteractionRecentCardContent(ctx, c, state) }
        SettingsCard { InteractionTimeblockCardContent(c, durations) }
        SettingsCard { InteractionTabbarCardContent(ctx, tabBar, c) }
    }
}

// 格 4 绝不选中格 5 正在占着的 tab，反之亦然
internal fun applyTabbarSlot(context: Context, slot: Int, value: String, current: TabbarPrefs) {
    // Slot 4 is checked against slot5, and any other slot number is checked against slot4. For
    // example, slot=5 with value equal to current.slot4 stops here.
    val other = if (slot == 4) current.slot5 else current.slot4
    if (value == other) {
        Toast.makeText(context, "这一格已被另一格占用，先换另一格再选", Toast.LENGTH_SHORT).show()
        return
    }
    // The first check only sees the caller's snapshot, which may be out of date. setTabbarSlot
    // returns the prefs as stored, so the second check catches a rejection made by the settings
    // layer.
    val prefs = ServiceLocator.settings.setTabbarSlot(slot, value)
    // 写入后该格仍不是所选值，说明被拒绝了
    val applied = if (slot == 4) prefs.slot4 else prefs.slot5
    if (applied != value) {
        Toast.makeText(context, "这一格已被另一格占用，先换另一格再选", Toast.LENGTH_SHORT).show()
    }
}

@Composable
internal fun TabbarSlotRow(
    title: String,
    subtitle: String,
    options: List<String>,
    selected: String,
    taken: String,
    onSelect: (String) -> Unit
) {
    val c = OrdoTokens.colors
    Column(
        modifier = Modifier.fillMaxWidth()
            .padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 6.dp)
    ) {
        Text(title, color = c.textPrimary, fontSize = 15.sp)
        Text(
            subtitle,
            modifier = Modifier.padding(top = 2.dp),
            color = c.textTertiary, fontSize = 11.sp
        )
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Chips follow the order of options. The chip whose tab equals selected shows as
            // chosen, and tab != taken is passed as the last ChoiceChip argument.
            for (tab in options) {
                // 另一格占着的 tab 不可选
                ChoiceChip(
                    tabLabel(tab),
                    tab == selected,
                    { onSelect(tab) },
                    Modifier.padding(end = 4.dp),
                    tab != taken
                )
            }
        }
    }
}

@Composable
internal fun SwipeActionRow(label: String, action: SwipeAction, onChange: (SwipeAction) -> Unit) {
    val c = OrdoTokens.colors
    Row(
        modifier = Modifier.fillMaxWidth()
            .padding(start = 16.dp, top = 6.dp, end = 16.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = c.textPrimary, fontSize = 15.sp)
        // The weighted spacer fills the leftover width, so the label stays at the start and the
        // chips sit at the end.
        Spacer(Modifier.weight(1f))
        // One chip is drawn for every SwipeAction entry, in declaration order. A tap only reports
        // the option through onChange, and the caller must update state for the highlight to move.
        for (option in SwipeAction.entries) {
            ChoiceChip(
                option.label,
                option == action,
                { onChange(option) },
                Modifier.padding(start = 8.dp)
            )
        }
    }
}
