/*
 * Shows a Compose bottom sheet for WebDAV sync. It edits the address, user name and app password
 * and starts test, upload or download actions on CloudSyncViewModel, reading everything it shows
 * from that view model's state flow. The busy string locks the fields and relabels the running
 * button, while ready decides whether the three actions can be clicked. One-shot toast and
 * imported values are handled in effects and then handed back through the consume calls. While the
 * state's confirm value is non-null, an AlertDialog offers confirmDownload or dismissConfirm.
 */
package com.bradelor.ordo.ui.mine

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.bradelor.ordo.core.lastSyncText
import com.bradelor.ordo.ui.theme.Dimens
import com.bradelor.ordo.ui.theme.OrdoTokens

/**
 * Applied in CloudField's onValueChange, so a paste longer than 300 characters reaches the view
 * model as only its first 300.
 */
private const val FIELD_MAX_LEN = 300

/**
 * 「云同步」底部弹层。三个操作分开：
 * - 测试连接 / 上传：只动远端文件；
 * - 下载：会走**合并**把远端备份写进本机（按 id，不删本机独有数据），必须二次确认。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CloudSyncSheet(
    onDismiss: () -> Unit,
    /** 下载合并完成后回调，供外层刷新。 */
    onImported: () -> Unit = {},
    viewModel: CloudSyncViewModel = viewModel(),
) {
    // Collection stops while the lifecycle is below STARTED, so state changes made in the
    // background show up when the screen returns.
    val s by viewModel.state.collectAsStateWithLifecycle()
    val c = OrdoTokens.colors
    val context = LocalContext.current
    // Read on every recomposition, so the relative last-sync text only changes when something else
    // causes a recomposition.
    val now = System.currentTimeMillis()

    // The Unit key runs load once when the sheet enters composition, not on each recomposition.
    LaunchedEffect(Unit) { viewModel.load() }
    // 一槽消费（Toast/一次性回调都用 LaunchedEffect(s.x) + consume）。
    LaunchedEffect(s.toast) {
        // The effect restarts only when the toast value changes. After showing it, consumeToast is
        // called so a later message can be delivered through the same slot.
        s.toast?.let {
            Toast.makeText(context, it, Toast.LENGTH_LONG).show()
            viewModel.consumeToast()
        }
    }
    // When imported becomes true, the caller is told first and then the flag is handed back, so
    // onImported runs once per import.
    LaunchedEffect(s.imported) { if (s.imported) { onImported(); viewModel.consumeImported() } }

    // 内容多时整体可滚。
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = c.bgCard) {
        // The whole column scrolls, so the fields, notes and buttons stay reachable on short
        // screens or with the keyboard open.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
        ) {
            Row {
                // The weight(1f) column takes the spare width, which pushes the close action to
                // the right edge.
                Column(Modifier.weight(1f)) {
                    Text("云同步", color = c.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text(
                        "WebDAV：把一份 JSON 备份放到自己的网盘",
                        color = c.textTertiary, fontSize = 12.sp,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
                // Closing calls onDismiss directly, the same path as a swipe or scrim tap on the
                // sheet.
                SheetAction("关闭", onClick = onDismiss, color = c.textSecondary, fontSize = 13)
            }

            // An empty busy string means idle. Any running operation, such as "test", "upload" or
            // "download", locks all three fields.
            CloudField("地址", s.address, enabled = s.busy == "",
                placeholder = "https://dav.example.com/dav/ordo",
                onChange = viewModel::setAddress)
            CloudField("用户名", s.user, enabled = s.busy == "",
                placeholder = "账号", onChange = viewModel::setUser)
            // Masked on screen and given a password keyboard. This does not change how the value
            // is stored, which the red note below warns about.
            CloudField("应用密码", s.password, enabled = s.busy == "",
                placeholder = "网盘生成的「应用密码」，不是登录密码",
                onChange = viewModel::setPassword, isPassword = true)

            Text(
                "凭据以明文保存于本机",
                color = c.danger, fontSize = 11.sp,
                modifier = Modifier.padding(top = 8.dp),
            )
            Text(
                "上传 = 覆盖远端那一份备份；下载 = 按 id 合并到本机（不删除本机独有任务）。",
                color = c.textTertiary, fontSize = 11.sp,
                modifier = Modifier.padding(top = 6.dp),
            )

            HorizontalDivider(
                modifier = Modifier.padding(vertical = 12.dp),
                color = c.divider,
            )

            // 三个分开的操作。
            Row(Modifier.fillMaxWidth()) {
                // Enabled depends only on ready. The busy value only decides which of the three
                // labels shows its in-progress text, e.g. busy == "upload" turns only the middle
                // label into 上传中….
                SheetAction(
                    if (s.busy == "test") "测试中…" else "测试连接",
                    onClick = viewModel::test,
                    enabled = s.ready,
                    color = if (s.ready) c.brand else c.textTertiary,
                )
                SheetAction(
                    if (s.busy == "upload") "上传中…" else "上传",
                    onClick = viewModel::upload,
                    enabled = s.ready,
                    color = if (s.ready) c.textPrimary else c.textTertiary,
                )
                // This does not download at once. requestDownload goes through the confirm dialog
                // further down.
                SheetAction(
                    if (s.busy == "download") "下载中…" else "下载",
                    onClick = viewModel::requestDownload,
                    enabled = s.ready,
                    color = if (s.ready) c.textPrimary else c.textTertiary,
                )
            }
            // lastSyncAt and the captured now go to lastSyncText, which builds the string shown in
            // a rounded bgInput chip.
            Text(
                lastSyncText(s.lastSyncAt, now),
                color = c.textTertiary, fontSize = 11.sp,
                modifier = Modifier
                    .padding(top = 8.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(c.bgInput)
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            )
        }
    }

    // 下载二次确认。
    val confirm = s.confirm
    // The local val lets confirm be smart-cast to non-null inside the dialog. A tap outside and
    // the cancel button both go to dismissConfirm.
    if (confirm != null) {
        AlertDialog(
            onDismissRequest = viewModel::dismissConfirm,
            confirmButton = {
                TextButton(onClick = viewModel::confirmDownload) { Text("下载并合并") }
            },
            dismissButton = { TextButton(onClick = viewModel::dismissConfirm) { Text("取消") } },
            title = { Text("下载远端备份？") },
            text = {
                Text(
                    confirmText(confirm),
                    // 远端更新时明显警示
                    color = if (confirm.remoteNewer) c.danger else c.textSecondary,
                    fontSize = 13.sp,
                )
            },
        )
    }
}

/** 下载确认对话框正文。 */
private fun confirmText(confirm: CloudDownloadConfirm): String =
    if (confirm.remoteNewer) {
        "远端备份比本机上次同步更新（${confirm.remoteTimeText}）。\n" +
            "继续会用远端数据合并到本机：同 id 任务以较新的为准，不会删除本机独有的数据。"
    } else {
        "将从远端下载备份并合并到本机（按 id 合并，不删除本机独有数据）。\n" +
            "如果本机有未上传的改动，先点「上传」再下载。"
    }

/** textTertiary 标签 + OutlinedTextField；输入截断到 [FIELD_MAX_LEN]。 */
@Composable
private fun CloudField(
    label: String,
    value: String,
    enabled: Boolean,
    placeholder: String,
    onChange: (String) -> Unit,
    isPassword: Boolean = false,
) {
    // Returns a label and a field as siblings, so they stack only because the caller is a Column.
    val c = OrdoTokens.colors
    Text(label, color = c.textTertiary, fontSize = 12.sp, modifier = Modifier.padding(top = 12.dp))
    // singleLine keeps Enter from adding newlines to a URL or credential.
    OutlinedTextField(
        value = value,
        onValueChange = { onChange(it.take(FIELD_MAX_LEN)) },
        enabled = enabled,
        singleLine = true,
        placeholder = { Text(placeholder, color = c.textTertiary, fontSize = 13.sp) },
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = if (isPassword) {
            // Asks the soft keyboard for password input; the masking itself comes from
            // PasswordVisualTransformation.
            KeyboardOptions(keyboardType = KeyboardType.Password)
        } else {
            KeyboardOptions.Default
        },
        textStyle = LocalTextStyle.current.copy(fontSize = 14.sp),
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp),
    )
}

/** 操作按钮（最小触达尺寸 [Dimens.touchRow]）。 */
@Composable
private fun SheetAction(
    text: String,
    color: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    fontSize: Int = 14,
    enabled: Boolean = true,
) {
    // Minimum height and width of Dimens.touchRow give short labels like 关闭 a full touch target.
    // clickable comes after the size modifiers, so the whole enlarged area takes taps. enabled
    // only blocks clicks, so callers pick the dimmed colour themselves.
    Box(
        modifier = modifier
            .heightIn(min = Dimens.touchRow)
            .widthIn(min = Dimens.touchRow)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = color, fontSize = fontSize.sp)
    }
}
