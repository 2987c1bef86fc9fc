/*
 * Shows a full-screen list of task templates, driven by TemplateViewModel, in one of two modes. In
 * "pick" mode, tapping a row generates from it. In any other mode, each row shows reorder, rename
 * and delete controls. The screen collects the view model's state, starts it for the requested
 * mode, and passes one-shot toast and finished signals to the caller before consuming them.
 * TemplateRowItem draws each row from plain flags plus callback objects bound to the view model
 * and the row. Deleting goes through a local pending-target state that opens a confirmation
 * dialog, and the dialog's delete button is where remove is called.
 */
package com.bradelor.ordo.ui.tpl

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.bradelor.ordo.core.TemplateRowView
import com.bradelor.ordo.ui.components.EmptyTip
import com.bradelor.ordo.ui.theme.OrdoTokens

/**
 * Hosts the whole screen: onToast receives messages taken from state, and onClose runs both for
 * the back label and once the view model reports finished.
 */
@Composable
fun TemplateListScreen(
    mode: String,
    onClose: () -> Unit,
    onToast: (String) -> Unit,
    viewModel: TemplateViewModel = viewModel(),
) {
    // The lifecycle-aware collection stops reading the state flow while the screen is below the
    // started state, so toasts and finish signals are handled only while visible.
    val state = viewModel.state.collectAsStateWithLifecycle()
    val colors = OrdoTokens.colors

    // Keyed on mode, so start runs on first composition and again only when the mode argument
    // changes, not on every recomposition.
    LaunchedEffect(mode) { viewModel.start(mode, 0L) }

    val toastMsg = state.value.toast
    // The key is the toast value itself, so the effect reruns only when the message differs from
    // the last one; posting an identical message without clearing it in between would not trigger
    // it again.
    LaunchedEffect(toastMsg) {
        // Reads state again inside the effect so it acts on the latest toast, and consumeToast
        // follows onToast so the message is delivered before the view model is told it was
        // handled.
        val current = state.value.toast
        if (current != null) {
            onToast(current)
            viewModel.consumeToast()
        }
    }

    val finished = state.value.finished
    LaunchedEffect(finished) {
        // consumeFinished runs before onClose so the flag is already handled even if closing
        // removes this screen from composition.
        if (state.value.finished) {
            viewModel.consumeFinished()
            onClose()
        }
    }

    // The MutableState object is kept separately from the delegated variable so it can be handed
    // to DeletePendingAction, which can then write the pending target from inside a row.
    val pendingDelete = remember { mutableStateOf<TemplateRowView?>(null) }
    var deleteTarget by pendingDelete

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bgPage)
            .statusBarsPadding(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "返回",
                color = colors.textSecondary,
                fontSize = 15.sp,
                modifier = Modifier.clickable(onClick = onClose),
            )
            Spacer(Modifier.weight(1f))
            // Reads the mode from state rather than the parameter, so the title follows whatever
            // mode the view model currently reports.
            Text(
                text = if (state.value.mode == "pick") "从模板新建" else "模板管理",
                color = colors.textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.weight(1f))
            Text(
                text = "",
                color = colors.textSecondary,
                fontSize = 15.sp,
            )
        }

        // The empty tip appears only once loading has ended; while loading with no rows, an empty
        // LazyColumn is shown instead.
        if (state.value.rows.isEmpty() && !state.value.loading) {
            EmptyTip("暂无模板", "在任务编辑页底部点「存为模板」")
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp),
            ) {
                // The key joins id, name, broken flag and state tick, so a change to any of them
                // gives the row a new identity and Compose drops that row's remembered state; keys
                // must stay unique within the list, or LazyColumn throws at runtime.
                items(
                    state.value.rows,
                    key = { r -> "t_${r.id}_${r.name}_${r.broken}_${state.value.tick}" },
                ) { v ->
                    TemplateRowItem(
                        view = v,
                        canGenerate = state.value.mode == "pick",
                        editing = state.value.editingId == v.id,
                        draftName = state.value.editingName,
                        busy = state.value.busy,
                        onGenerate = UseRowAction(viewModel, v),
                        onMoveUp = MoveUpAction(viewModel, v),
                        onMoveDown = MoveDownAction(viewModel, v),
                        onRename = StartEditAction(viewModel, v),
                        onDraftChange = SetEditingNameAction(viewModel),
                        onConfirmRename = ConfirmRenameAction(viewModel),
                        onCancelRename = CancelEditAction(viewModel),
                        onDelete = DeletePendingAction(v, pendingDelete),
                    )
                }
            }
        }
    }

    if (deleteTarget != null) {
        // The non-null assertion holds because the check just above ran in the same composition
        // pass, and t fixes the target for the dialog's lambdas.
        val t = deleteTarget!!
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            title = { Text("删除模板", color = colors.textPrimary, fontSize = 17.sp) },
            text = {
                Text(
                    "删除模板「${t.name}」？已生成的任务不受影响。",
                    color = colors.textSecondary,
                    fontSize = 14.sp,
                )
            },
            confirmButton = {
                TextButton(onClick = { deleteTarget = null }) {
                    // This button only clears the pending target, like dismissing the dialog, so
                    // no template is removed.
                    Text("取消", color = colors.textSecondary)
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    viewModel.remove(t.id)
                    deleteTarget = null
                }) {
                    // The view model is asked to remove the captured id first, then the target is
                    // cleared to close the dialog.
                    Text("删除", color = colors.danger)
                }
            },
        )
    }
}

/**
 * Draws a single template card. Editing, the draft text and busy are all supplied by the caller,
 * so this function keeps no state of its own and every change goes out through the callbacks.
 */
@Composable
private fun TemplateRowItem(
    view: TemplateRowView,
    canGenerate: Boolean,
    editing: Boolean,
    draftName: String,
    busy: Boolean,
    onGenerate: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onRename: () -> Unit,
    onDraftChange: (String) -> Unit,
    onConfirmRename: () -> Unit,
    onCancelRename: () -> Unit,
    onDelete: () -> Unit,
) {
    val colors = OrdoTokens.colors

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(colors.bgCard)
            .clickable(enabled = canGenerate && !busy) { onGenerate() }
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // editing is true only for the row whose id matches the view model's editingId. All
            // rows receive the same editingName draft, but only that one row shows it.
            if (editing) {
                // The field is single-line and stays fully controlled, so every keystroke goes
                // through onDraftChange and comes back as draftName.
                BasicTextField(
                    value = draftName,
                    onValueChange = onDraftChange,
                    textStyle = TextStyle(
                        color = colors.textPrimary,
                        fontSize = 15.sp,
                    ),
                    cursorBrush = SolidColor(colors.brand),
                    singleLine = true,
                    modifier = Modifier
                        .weight(1f)
                        .height(32.dp),
                )
                Text(
                    text = "确定",
                    color = colors.brand,
                    fontSize = 13.sp,
                    modifier = Modifier.clickable(onClick = onConfirmRename).padding(start = 8.dp),
                )
                Text(
                    text = "取消",
                    color = colors.textTertiary,
                    fontSize = 13.sp,
                    modifier = Modifier.clickable(onClick = onCancelRename).padding(start = 8.dp),
                )
            } else {
                // The name takes the remaining width and is cut to one line with an ellipsis, so
                // the summary and actions stay visible; broken templates are drawn in the tertiary
                // colour.
                Text(
                    text = view.name,
                    color = if (view.broken) colors.textTertiary else colors.textPrimary,
                    fontSize = 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    text = view.summary,
                    color = colors.textTertiary,
                    fontSize = 12.sp,
                )
                // Pick mode shows a single generate link that repeats the card click. Other modes
                // show the management actions instead.
                if (canGenerate) {
                    Text(
                        text = "生成",
                        color = colors.brand,
                        fontSize = 14.sp,
                        modifier = Modifier
                            .clickable(enabled = !busy) { onGenerate() }
                            .padding(start = 12.dp),
                    )
                } else {
                    // The up and down arrows only call their actions and are not disabled by busy,
                    // unlike generate.
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        Text(
                            text = "↑",
                            color = colors.textSecondary,
                            fontSize = 12.sp,
                            modifier = Modifier.clickable(onClick = onMoveUp).padding(start = 12.dp),
                        )
                        Text(
                            text = "↓",
                            color = colors.textSecondary,
                            fontSize = 12.sp,
                            modifier = Modifier.clickable(onClick = onMoveDown),
                        )
                        Text(
                            text = "改名",
                            color = colors.textSecondary,
                            fontSize = 12.sp,
                            modifier = Modifier.clickable(onClick = onRename),
                        )
                        Text(
                            text = "删除",
                            color = colors.danger,
                            fontSize = 12.sp,
                            modifier = Modifier.clickable(onClick = onDelete),
                        )
                    }
                }
            }
        }
        // Broken rows get an extra warning line beneath the main row, still inside the same card.
        if (view.broken) {
            Text(
                text = "已损坏，无法生成",
                color = colors.danger,
                fontSize = 11.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}
