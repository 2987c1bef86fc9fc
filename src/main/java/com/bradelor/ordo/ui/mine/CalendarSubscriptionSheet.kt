/*
 * Builds the calendar subscription bottom sheet and the pieces of one row. SubscriptionSheet
 * collects the view model state and keeps four pieces of local state: the add-dialog flag, the two
 * add inputs and the entity pending deletion. It renders the header, empty hint, rows, refresh-all
 * and add entry in one LazyColumn. The add and delete dialogs sit outside the sheet and are driven
 * only by that local state. SubscriptionRow and sourceText render one entry, and SheetTextAction
 * is the tap target that the row actions and refresh-all share.
 */
package com.bradelor.ordo.ui.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.data.entity.SubscriptionEntity
import com.bradelor.ordo.ui.theme.Dimens
import com.bradelor.ordo.ui.theme.OrdoColors
import com.bradelor.ordo.ui.theme.OrdoTokens
import com.bradelor.ordo.ui.theme.habitColor

/**
 * 日历订阅弹层：列出 ICS 订阅，逐条「立即刷新」/ 全部刷新 / 删除（已导入的任务保留），
 * 以及按地址或粘贴 .ics 文本添加。平时不联网，只有点刷新或添加地址时才拉取。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SubscriptionSheet(onDismiss: () -> Unit, viewModel: SubscriptionViewModel = viewModel()) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED. Each read
    // of state.value, including reads inside click lambdas, sees the latest collected value.
    val state = viewModel.state.collectAsStateWithLifecycle()
    val c = OrdoTokens.colors
    val context = LocalContext.current
    // True while the add dialog is open; confirm, cancel and an outside dismiss all set it back to
    // false.
    val adding = remember { mutableStateOf(false) }
    val nameInput = remember { mutableStateOf("") }
    val sourceInput = remember { mutableStateOf("") }
    // Holds the entity awaiting delete confirmation. A non-null value is what shows the delete
    // dialog, and null hides it.
    val deleting = remember { mutableStateOf<SubscriptionEntity?>(null) }

    // Keyed on Unit, so the reload runs once when the sheet enters composition and not again on
    // recomposition.
    LaunchedEffect(Unit) { reloadSubscriptions(viewModel) }
    // Restarts whenever the toast value changes; setting the same toast value again does not run
    // it a second time.
    LaunchedEffect(state.value.toast) { showToast(context, viewModel, state) }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = c.bgCard) {
        val items = state.value.items
        LazyColumn(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 24.dp)) {
            item(key = "header") { CalendarHeaderItem(c, onDismiss) }
            // An empty list shows no hint while loading, so the empty message appears only once
            // loading has ended with nothing.
            if (items.isEmpty() && !state.value.loading) item(key = "empty") { EmptySubscriptionsHint(c) }
            // Each row's key is built through SubscriptionItemKey from the entity id.
            items(
                items.size,
                key = SubscriptionItemKey({ it.id }, items),
                contentType = SubscriptionItemContentType(DefaultContentType, items),
            ) { index -> SubscriptionItemContent(items, viewModel, state, deleting, index) }
            // Shown only when at least one entry has an address to refresh.
            if (items.any { it.isRefreshable }) {
                item(key = "refresh_all") {
                    Row(Modifier.fillMaxWidth().padding(top = 4.dp)) {
                        // A nonzero busyId greys and disables refresh-all; it is active only when
                        // busyId is 0.
                        SheetTextAction(
                            "全部刷新",
                            if (state.value.busyId != 0L) c.textTertiary else c.brand,
                            fontSize = 13,
                            enabled = state.value.busyId == 0L,
                        ) { viewModel.refreshAll() }
                    }
                }
            }
            item(key = "add") { AddSubscriptionItem(c, state, nameInput, sourceInput, adding) }
        }
    }

    // Confirm closes the dialog first and then passes the current name and source text to add.
    if (adding.value) {
        // The confirm button stays disabled while state.saving is true.
        AlertDialog(
            onDismissRequest = { adding.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        adding.value = false
                        viewModel.add(nameInput.value, sourceInput.value)
                    },
                    enabled = !state.value.saving,
                ) { Text("添加") }
            },
            dismissButton = { TextButton(onClick = { adding.value = false }) { Text("取消") } },
            title = { Text("添加订阅") },
            text = { SubscriptionSheetContent(c, nameInput, sourceInput) },
        )
    }

    // Shows for as long as deleting holds an entity; dismissing the dialog sets deleting back to
    // null.
    deleting.value?.let { entity ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            confirmButton = { DeleteConfirmButton(viewModel, entity, deleting, c) },
            dismissButton = { CancelDeleteButton(deleting) },
            title = { Text("删除订阅？") },
            text = { DeleteMessage(entity, c) },
        )
    }
}

@Composable
internal fun SubscriptionSheetNamePlaceholder(colors: OrdoColors) {
    Text("名称（可选，默认用域名）", color = colors.textTertiary, fontSize = 13.sp)
}

@Composable
internal fun SubscriptionSheetSourcePlaceholder(colors: OrdoColors) {
    Text("https:// 或 webcal:// 日历地址，或粘贴 .ics 文本", color = colors.textTertiary, fontSize = 13.sp)
}

/**
 * One entry. The first line holds a colour dot, the name, and the refresh and delete actions, and
 * the source and last-sync text sit underneath.
 */
@Composable
internal fun SubscriptionRow(
    entity: SubscriptionEntity, refreshing: Boolean,
    onRefresh: () -> Unit, onDelete: () -> Unit,
) {
    val t = OrdoTokens.colors
    Column(modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.size(8.dp).clip(CircleShape)
                .background(habitColor(entity.color))
            )
            // weight(1f) gives the name all the width left after the dot and the actions, so a
            // long name is kept to one line instead of pushing the actions out.
            Text(entity.name, modifier = Modifier.padding(start = 10.dp).weight(1f),
                color = t.textPrimary, fontSize = 15.sp, maxLines = 1)
            // Refresh is disabled while that row is refreshing or when the entry is not
            // refreshable. The colour drops to tertiary in both cases.
            SheetTextAction(text = if (refreshing) "刷新中…" else "立即刷新",
                color = if (refreshing || !entity.isRefreshable) t.textTertiary else t.brand,
                enabled = !refreshing && entity.isRefreshable, onClick = onRefresh)
            // Delete has no enabled flag, so it stays tappable even while the row is refreshing.
            SheetTextAction(text = "删除", color = t.danger, onClick = onDelete)
        }
        // The start padding of 18dp is the 8dp dot plus the 10dp gap, so the source line lines up
        // under the name.
        Text(sourceText(entity),
            modifier = Modifier.padding(start = 18.dp, top = 2.dp), color = t.textTertiary, fontSize = 11.sp,
            maxLines = 2)
    }
}

/**
 * Builds the grey line under the name. For example, a refreshable entry that has never synced
 * gives its url followed by " · 尚未同步".
 */
private fun sourceText(item: SubscriptionEntity): String {
    // Entries imported from pasted text have no address to show, so a fixed label stands in for
    // the url.
    val source = if (item.isRefreshable) item.url else "粘贴文本导入（无地址）"
    // A lastSyncAt of zero or less means the entry has never synced, so no time is formatted.
    if (item.lastSyncAt <= 0L) return "$source · 尚未同步"
    // For a synced entry, formatFriendly supplies a day part relative to the current time, and the
    // clock time follows after a space.
    val time = "${Dates.formatFriendly(item.lastSyncAt, System.currentTimeMillis())} " +
            Dates.formatTime(item.lastSyncAt)
    return "$source · 上次同步 $time"
}

/** 文字动作按钮，触控尺寸不低于 Dimens.touchRow。 */
@Composable
internal fun SheetTextAction(
    text: String, color: Color, modifier: Modifier = Modifier,
    fontSize: Int = 12, enabled: Boolean = true, onClick: () -> Unit,
) {
    // The minimum size keeps the touch target at Dimens.touchRow even for short labels. When
    // disabled, taps are ignored but the size is kept.
    Box(
        modifier = modifier.heightIn(min = Dimens.touchRow)
            .widthIn(min = Dimens.touchRow)
            .clickable(enabled = enabled, onClick = { onClick() }),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = color, fontSize = fontSize.sp)
    }
}
