/*
 * Renders a bottom sheet for managing subscriptions, backed by a SubscriptionViewModel whose state
 * flow supplies the list, loading flags, per-row refresh ids and one-shot toast text. Opening the
 * sheet triggers one full refresh, and the toast effect reports the result of each model call. The
 * add dialog and the delete confirmation are driven by local remembered state, so the model only
 * sees add, delete and refresh calls once the user confirms. SubscriptionRow and sourceText build
 * each list row, and SheetTextAction gives the row actions a minimum touch size.
 */
package com.bradelor.ordo.ui.mine

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import com.bradelor.ordo.ui.theme.OrdoTokens
import com.bradelor.ordo.ui.theme.habitColor

/**
 * Cap for the optional name; input past 40 characters is silently cut by take in the name field's
 * change handler.
 */
private const val NAME_MAX_LEN = 40

/**
 * Cap for pasted URL or rule text, applied on every edit, so a 70,000-character paste keeps only
 * the first 60,000 characters.
 */
private const val INPUT_MAX_LEN = 60_000

/** 订阅管理弹层：列出订阅，支持刷新、添加与删除。 */
@Composable
fun SubscriptionSheet(onDismiss: () -> Unit, model: SubscriptionViewModel = viewModel()) {
    // Collected with lifecycle awareness, so updates stop while the host is below the started
    // state.
    val state by model.state.collectAsStateWithLifecycle()
    val t = OrdoTokens.colors
    val ctx = LocalContext.current

    // Plain remember holds the dialog flags and drafts: they survive recomposition but reset if
    // the composition is recreated.
    var addOpen by remember { mutableStateOf(false) }
    var pendingDelete by remember { mutableStateOf<SubscriptionEntity?>(null) }
    var addName by remember { mutableStateOf("") }
    var addUrl by remember { mutableStateOf("") }

    // 进入屏幕即自动刷新一次全部订阅
    LaunchedEffect(Unit) { model.refreshAll() }
    // Keyed on the toast text, so this runs again only when the value changes. Null or empty text
    // is skipped. toastShown is called after showing so the model can clear the message and a
    // later identical message can fire again.
    LaunchedEffect(state.toast) {
        val msg = state.toast?.takeIf { it.isNotEmpty() } ?: return@LaunchedEffect
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
        model.toastShown()
    }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = t.bgCard) {
        Column(modifier = Modifier.padding(horizontal = 20.dp)
            .padding(bottom = Dimens.sheetBottomPadding)) {
            // Add is blocked while any load or the automatic refresh is running. Its click clears
            // both drafts before opening, so a cancelled earlier entry never reappears.
            SheetTitleBar("订阅管理", t, leftText = "取消", onLeft = onDismiss,
                rightText = "添加", rightStrong = true,
                enabled = !state.isLoading && !state.autoRefreshing) {
                addName = ""
                addUrl = ""
                addOpen = true
            }

            if (state.subscriptions.isEmpty()) {
                Text("暂无内容",
                    modifier = Modifier.padding(top = 24.dp)
                        .fillMaxWidth(), color = t.textTertiary,
                    fontSize = 13.sp)
            } else {
                LazyColumn(modifier = Modifier.padding(top = 4.dp)
                    .sizeIn(maxHeight = Dimens.subSheetListMax)) {
                    // Keying by id keeps each row's composition tied to its subscription when the
                    // list reorders. A row shows as refreshing only while its id is in
                    // refreshingIds.
                    items(state.subscriptions, key = { it.id }) { item ->
                        SubscriptionRow(item,
                            refreshing = item.id in state.refreshingIds,
                            onRefresh = { model.refreshOne(item) },
                            onDelete = { pendingDelete = item })
                    }
                }
            }
        }
    }

    // 添加方式：app-map / hosts / adblock / 纯域名，格式自动识别；可命名
    if (addOpen) {
        // Confirming always closes the dialog and clears the drafts without waiting for the model,
        // so any failure can only surface through the toast.
        AlertDialog(
            onDismissRequest = { addOpen = false },
            confirmButton = {
                DialogTextButton("添加", onClick = {
                    model.add(addName, addUrl)
                    addOpen = false
                    addName = ""
                    addUrl = ""
                })
            },
            dismissButton = { DialogTextButton("取消") { addOpen = false } },
            title = { Text("添加订阅") },
            text = {
                Column {
                    Text("粘贴订阅地址或屏蔽规则正文，格式自动识别（app-map · hosts · ABP · 纯域名）",
                        color = t.textSecondary, fontSize = 13.sp)
                    Spacer(Modifier.height(12.dp))
                    // Multi-line field showing three to six lines so pasted rule bodies stay
                    // readable, with the same length cap applied on each edit.
                    OutlinedTextField(value = addUrl, onValueChange = {
                        addUrl = it.take(INPUT_MAX_LEN)
                    },
                        singleLine = false,
                        minLines = 3,
                        maxLines = 6, label = { Text("订阅地址或规则正文") },
                        colors = sheetInputColors(t))
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(value = addName,
                        onValueChange = { addName = it.take(NAME_MAX_LEN) },
                        label = { Text("名称（可选）") }, colors = sheetInputColors(t))
                }
            })
    }

    // 删除确认
    pendingDelete?.let { item ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                DialogTextButton("删除", color = t.danger) {
                    // The model call comes first, then clearing pendingDelete removes the dialog
                    // on the next recomposition.
                    model.delete(item)
                    pendingDelete = null
                }
            },
            dismissButton = { DialogTextButton("取消") { pendingDelete = null } },
            title = { Text("删除订阅") },
            text = {
                Text("删除「${item.name}」？，其标签和手动维护项会保留。",
                    color = t.textSecondary)
            })
    }
}

/**
 * One subscription row: a colour dot, the name on one line taking the remaining width, refresh and
 * delete actions, then a two-line source and sync summary indented under the name.
 */
@Composable
private fun SubscriptionRow(
    entity: SubscriptionEntity, refreshing: Boolean,
    onRefresh: () -> Unit, onDelete: () -> Unit,
) {
    val t = OrdoTokens.colors
    Column(modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.size(8.dp).clip(CircleShape)
                .background(habitColor(entity.color))
            )
            Text(entity.name, modifier = Modifier.padding(start = 10.dp).weight(1f),
                color = t.textPrimary, fontSize = 15.sp, maxLines = 1)
            // Refresh is disabled and greyed out while this row is refreshing or when the entity
            // cannot be refreshed, for example a pasted import with no address.
            SheetTextAction(text = if (refreshing) "刷新中…" else "立即刷新",
                color = if (refreshing || !entity.isRefreshable) t.textTertiary else t.brand,
                enabled = !refreshing && entity.isRefreshable, onClick = onRefresh)
            SheetTextAction(text = "删除", color = t.danger, onClick = onDelete)
        }
        Text(sourceText(entity),
            modifier = Modifier.padding(start = 18.dp, top = 2.dp), color = t.textTertiary, fontSize = 11.sp,
            maxLines = 2)
    }
}

/**
 * Builds the summary line. A pasted import shows a fixed label instead of its URL. A lastSyncAt of
 * 0 or less counts as never synced. Otherwise the friendly date relative to now is joined with the
 * clock time, giving "url · 上次同步 <friendly date> <time>".
 */
private fun sourceText(item: SubscriptionEntity): String {
    val source = if (item.isRefreshable) item.url else "粘贴文本导入（无地址）"
    if (item.lastSyncAt <= 0L) return "$source · 尚未同步"
    val time = "${Dates.formatFriendly(item.lastSyncAt, System.currentTimeMillis())} " +
            Dates.formatTime(item.lastSyncAt)
    return "$source · 上次同步 $time"
}

/** 文字动作按钮，触控尺寸不低于 Dimens.touchRow。 */
@Composable
private fun SheetTextAction(
    text: String, color: Color, modifier: Modifier = Modifier,
    fontSize: Int = 12, enabled: Boolean = true, onClick: () -> Unit,
) {
    // The minimum height and width of Dimens.touchRow let short labels such as "删除" still get a
    // full tap target, with the text centred in it.
    Box(
        modifier = modifier.heightIn(min = Dimens.touchRow)
            .widthIn(min = Dimens.touchRow)
            .clickable(enabled = enabled, onClick = { onClick() }),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = color, fontSize = fontSize.sp)
    }
}
