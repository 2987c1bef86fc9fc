/*
 * Shows the countdown feature as one Compose screen that switches between a list and an editor,
 * driven by the state that AnnivViewModel exposes. AnnivScreen loads data or opens the editor on
 * entry, shows toasts, and routes every editor callback to the view model. AnnivListScreen draws
 * the header and either an empty tip or a lazy list of AnnivRow cards. remainColor picks the color
 * of the remaining-days text from its sign.
 */
package com.bradelor.ordo.ui.anniv

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.bradelor.ordo.core.annivRemindText
import com.bradelor.ordo.core.AnnivItem
import com.bradelor.ordo.ui.components.EmptyTip
import com.bradelor.ordo.ui.components.SectionHeader
import com.bradelor.ordo.ui.theme.Dimens
import com.bradelor.ordo.ui.theme.OrdoTokens
import com.bradelor.ordo.ui.theme.habitColor

/** 控制器：列表 ↔ 详情页导航；列表返回上一页、项目内返回列表。 */
@Composable
fun AnnivScreen(
    editId: Long = 0,
    autoNew: Boolean = false,
    onClose: () -> Unit,
    viewModel: AnnivViewModel = viewModel(),
) {
    val model = viewModel
    // Reading ui here recomposes the screen whenever the view model emits new state; the flow is
    // only collected while the lifecycle is active.
    val ui by model.state.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    // 以 editId / autoNew 直接打开详情时，保存、删除或返回都直接关闭本页
    val settleToHome = remember { autoNew || editId > 0L }
    // When the screen was opened from the list, close does nothing. The screen then stays open,
    // and ui.editing alone decides what it shows.
    val close: () -> Unit = { if (settleToHome) onClose() }

    // The effect runs again when either key changes. autoNew is checked first, so autoNew=true
    // with editId=5 starts a new entry rather than editing 5.
    LaunchedEffect(editId, autoNew) {
        when {
            autoNew -> model.beginNew()
            editId > 0 -> model.beginEdit(editId)
            else -> model.load()
        }
    }
    // Keyed on the toast text. Clearing it with consumeToast after showing lets a later toast with
    // the same text change the key again and show again.
    LaunchedEffect(ui.toast) { ui.toast?.let { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show(); model.consumeToast() } }

    if (ui.editing) {
        // onSave passes close as a callback, so the page closes only when save calls it. onDelete
        // reads ui.editId as it was at this recomposition, then calls close at once.
        AnnivEditScreen(
            state = ui,
            onTitleChange = model::setTitle,
            onDateChange = model::setDate,
            onYearlyChange = model::setYearly,
            onRemindDaysChange = model::setRemindDays,
            onCalendarTypeChange = model::setCalendarType,
            onLunarLeapChange = model::setLunarLeap,
            onSave = { model.save { close() } },
            onCancel = { model.cancelEdit(); close() },
            onDelete = { model.delete(ui.editId); close() },
        )
    } else {
        // Back from the list always calls onClose directly, whether or not settleToHome is set.
        AnnivListScreen(state = ui, onBack = onClose, onNew = { model.beginNew() }, onEdit = { model.beginEdit(it) })
    }
}

/** 倒计时列表页。 */
@Composable
fun AnnivListScreen(state: AnnivUiState, onBack: () -> Unit, onNew: () -> Unit, onEdit: (Long) -> Unit) {
    val C = OrdoTokens.colors
    Column(Modifier.fillMaxSize().background(C.bgPage).statusBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = Dimens.md, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("返回", fontSize = 15.sp, color = C.textSecondary, modifier = Modifier.clickable { onBack() })
            Spacer(Modifier.weight(1f))
            Text("倒计时", fontSize = 17.sp, fontWeight = FontWeight.Bold, color = C.textPrimary)
            Spacer(Modifier.weight(1f))
            Text("新建", fontSize = 15.sp, color = C.brand, modifier = Modifier.clickable { onNew() })
        }
        // An empty list shows a tip whose action runs the same onNew as the header button.
        if (state.items.isEmpty()) {
            Box(Modifier.weight(1f)) { EmptyTip("还没有倒计时", "记下值得期待的日子 ›", "新建倒计时", onNew) }
        } else {
            LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                // The string keys "count" and "tail" cannot clash with the Long item ids. Item ids
                // must be unique, because LazyColumn rejects duplicate keys.
                item("count") { SectionHeader("共 ${state.total} 个 · 按剩余天数") }
                items(state.items, key = { it.id }) { item -> AnnivRow(item) { onEdit(item.id) } }
                item("tail") { Spacer(Modifier.height(20.dp)) }
            }
        }
    }
}

/**
 * Padding before clip makes the outer margin. The padding after clickable is inside the card, so
 * taps anywhere on the card, including its inner padding, open the editor.
 */
@Composable
private fun AnnivRow(item: AnnivItem, onClick: () -> Unit) {
    val C = OrdoTokens.colors
    Column(
        Modifier.fillMaxWidth().padding(horizontal = Dimens.md, vertical = Dimens.sm)
            .clip(RoundedCornerShape(Dimens.radiusCard)).background(C.bgCard).clickable { onClick() }.padding(Dimens.md),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(10.dp).clip(CircleShape).background(habitColor(item.color)))
            Text(item.title, fontSize = 15.sp, color = C.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(start = 12.dp).weight(1f))
            Text(item.remainText, fontSize = 13.sp, fontWeight = FontWeight.Medium, color = remainColor(item.daysLeft))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(item.dateText, fontSize = 13.sp, color = C.textSecondary)
            // Lunar and year segments are added only when not empty, each with its own " · "
            // separator.
            if (item.lunarText.isNotEmpty()) {
                Text(" · ${item.lunarText}", fontSize = 13.sp, color = C.textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            if (item.yearText.isNotEmpty()) {
                Text(" · ${item.yearText}", fontSize = 13.sp, color = C.textTertiary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        Text(annivRemindText(item.remindDays), fontSize = 12.sp, color = C.textTertiary, modifier = Modifier.padding(top = 4.dp))
    }
}

/**
 * Today (d=0) uses the brand color, d=5 uses secondary text, and a negative value such as -3 uses
 * tertiary.
 */
@Composable
private fun remainColor(d: Int) = when {
    d == 0 -> OrdoTokens.colors.brand
    d > 0 -> OrdoTokens.colors.textSecondary
    else -> OrdoTokens.colors.textTertiary
}
