/*
 * Runs import and export of data through system document pickers. rememberMineTransfer keeps
 * dialog visibility, a busy flag and the chosen export format in Compose state. It registers one
 * picker launcher per export MIME type plus one for import, and draws the dialogs. Control flows
 * from startExport or startImport to a dialog, then to a launcher, its result callback, the IO on
 * Dispatchers.IO, and finally a toast. The returned MineTransfer is rebuilt on each recomposition
 * and carries only the current busy value and two dialog-opening lambdas.
 */
package com.bradelor.ordo.ui.mine

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradelor.ordo.io.ImportExportIo
import com.bradelor.ordo.ui.theme.OrdoTokens
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 导入 / 导出子页状态。 */
class MineTransfer(
    val busy: Boolean,
    private val openExportDialog: () -> Unit,
    private val openImportDialog: () -> Unit,
) {
    /** 触发导出（忙碌期间静默忽略）。 */
    fun startExport() {
        // busy is the value captured when this object was built. While a picker or its IO is
        // pending, taps return here with no feedback.
        if (busy) return
        openExportDialog()
    }

    /** 触发导入（忙碌期间静默忽略）。 */
    fun startImport() {
        if (busy) return
        openImportDialog()
    }
}


/**
 * 「[导出 / 导入]」：导出时由用户选格式，并通过 SAF 亲选目标位置；导入前先弹确认对话框，
 * 确认后方弹 SAF 选文件。
 *
 * 对话框(四种导出格式选取 + 导入确认)与副作用(SAF 文件选取 / IO)全收口于此，
 * 调用方拿到 [MineTransfer] 即可。
 *
 * 导出文件为明文，对话框中明示「导出文件为明文，请妥善保管」。导入 / 导出的 IO 在
 * 后台协程(Dispatchers.IO)执行。
 */
@Composable
internal fun rememberMineTransfer(onImported: () -> Unit): MineTransfer {
    val colors = OrdoTokens.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    var showExport by remember { mutableStateOf(false) }
    var showImport by remember { mutableStateOf(false) }
    // busy is set just before a picker launches and cleared in that picker's result callback. It
    // therefore spans both the system picker and the background IO.
    var busy by remember { mutableStateOf(false) }
    // 导出回调发生在 launcher 回调里，需知道刚选的格式 → 用可变引用跨回调传递
    var pendingExport by rememberSaveable { mutableStateOf<MineExportKind?>(null) }

    // SAF 导出：为每个格式注册独立的 CreateDocument launcher(MIME 各异，无法动态换)。
    // 结果统一走 handleExportResult
    fun handleExportResult(uri: Uri?, kind: MineExportKind?) {
        // The format is cleared first so a later result cannot reuse it. A null uri from a
        // cancelled picker, or a missing kind, ends the export quietly without a toast.
        pendingExport = null
        if (uri == null || kind == null) {
            busy = false
            return
        }
        scope.launch {
            // The Boolean from MineData.exportTo picks the toast: success repeats the plaintext
            // warning, failure asks to retry.
            val ok = withContext(Dispatchers.IO) { MineData.exportTo(context, uri, kind.kind) }
            busy = false
            val msg = if (ok) "已导出 · 文件为明文，请妥善保管" else "导出失败，请重试"
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        }
    }
    // Each callback reads pendingExport when the result arrives, not at registration. Example:
    // tapping CSV stores CSV and launches exportCsvLauncher, whose callback then passes CSV on.
    val exportJsonLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri -> handleExportResult(uri, pendingExport) }
    val exportCsvLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/csv")
    ) { uri -> handleExportResult(uri, pendingExport) }
    val exportMdLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/markdown")
    ) { uri -> handleExportResult(uri, pendingExport) }
    val exportIcsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/calendar")
    ) { uri -> handleExportResult(uri, pendingExport) }

    // SAF 导入：OpenDocument，取消时 uri==null 静默
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri == null) {
            // 用户取消：不 toast、不回调
            busy = false
            return@rememberLauncherForActivityResult
        }
        // The outcome maps to one message per case. onImported runs only for Done with status
        // "ok", so a read failure, a too-large file or a non-ok result only shows a toast.
        scope.launch {
            val out = withContext(Dispatchers.IO) { MineData.importFrom(context, uri) }
            busy = false
            val msg = when (out) {
                ImportOutcome.ReadFailed -> "读取文件失败，请重试"
                ImportOutcome.TooLarge -> "文件过大（上限 16 MB），未读取"
                is ImportOutcome.Done -> MineData.importMessage(out.result)
            }
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
            // 导入状态为 "ok" 时通知调用方
            if (out is ImportOutcome.Done && out.result.status == "ok") onImported()
        }
    }

    // 导出格式选取对话框：明示明文 → 选格式 → 对应 CreateDocument(用户选目标)
    if (showExport) {
        // The only button cancels. A format is chosen by tapping one of the rows below.
        AlertDialog(
            onDismissRequest = { showExport = false },
            confirmButton = { TextButton(onClick = { showExport = false }) { Text("取消") } },
            title = { Text("导出回记") },
            text = {
                Column {
                    Text(
                        "导出文件为明文，请妥善保管。",
                        color = colors.danger,
                        fontSize = 13.sp,
                    )
                    // One tappable row per MineExportKind entry, in declaration order.
                    for (kind in MineExportKind.entries) {
                        Text(
                            text = kind.label,
                            color = colors.textPrimary,
                            fontSize = 15.sp,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The kind is stored and busy is set before the launcher
                                    // starts, so the result callback finds the format already
                                    // recorded.
                                    showExport = false
                                    busy = true
                                    pendingExport = kind
                                    // The suggested file name is built from the kind's kind and
                                    // the current time in milliseconds.
                                    val name = ImportExportIo.suggestedName(
                                        kind.kind,
                                        System.currentTimeMillis(),
                                    )
                                    // Each kind must map to the launcher with its matching MIME
                                    // type. A new MineExportKind entry also needs its own launcher
                                    // registered above.
                                    when (kind) {
                                        MineExportKind.JSON -> exportJsonLauncher.launch(name)
                                        MineExportKind.CSV -> exportCsvLauncher.launch(name)
                                        MineExportKind.MD -> exportMdLauncher.launch(name)
                                        MineExportKind.ICS -> exportIcsLauncher.launch(name)
                                    }
                                }
                                .padding(vertical = 12.dp),
                        )
                    }
                }
            },
        )
    }

    // 导入确认：confirm 才弹 SAF → 否则取消保持现状
    if (showImport) {
        // Only "选择文件" sets busy and opens the picker filtered by IMPORT_MIME_TYPES. Cancel or an
        // outside dismiss just closes the dialog and leaves busy unchanged.
        AlertDialog(
            onDismissRequest = { showImport = false },
            confirmButton = {
                TextButton(onClick = {
                    showImport = false
                    busy = true
                    importLauncher.launch(ImportExportIo.IMPORT_MIME_TYPES)
                }) { Text("选择文件") }
            },
            dismissButton = { TextButton(onClick = { showImport = false }) { Text("取消") } },
            title = { Text("导入回记") },
            text = { Text("导入仅接受 .json 回记文件，与现有数据合并（同一条以较新的修改为准），不会覆盖现有任务。") },
        )
    }

    // The lambdas only raise the dialog flags. The dialogs themselves appear on the next
    // recomposition.
    return MineTransfer(
        busy = busy,
        openExportDialog = { showExport = true },
        openImportDialog = { showImport = true },
    )
}
