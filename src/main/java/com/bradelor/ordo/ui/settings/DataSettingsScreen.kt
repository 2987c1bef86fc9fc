/*
 * Renders the data settings page: an auto-backup summary, export and import rows that hand off to
 * the transfer helper from rememberMineTransfer, and a read-only integrity check. Tapping the
 * check row launches a coroutine that loads every task, maps it to IntegrityTask, runs
 * Integrity.check, and writes the result into two remembered state values. The first value
 * replaces the check row's description. The second, when non-null, is shown as extra text below
 * the card. Those two values are the only state the tap handler and the layout share.
 */
package com.bradelor.ordo.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.Integrity
import com.bradelor.ordo.core.IntegrityTask
import com.bradelor.ordo.core.SettingsGroup
import com.bradelor.ordo.data.AutoBackupStore
import com.bradelor.ordo.ui.mine.rememberMineTransfer
import com.bradelor.ordo.ui.theme.OrdoTokens

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 设置 · 数据。
 * 自动备份概况、导入 / 导出（复用 [rememberMineTransfer]）和只读的数据体检。
 */
@Composable
fun DataSettingsScreen(onClose: () -> Unit, onDone: () -> Unit = {}) {
    val c = OrdoTokens.colors
    val transfer = rememberMineTransfer(onDone)
    // Holds the prompt until the first check finishes, then the summary of the latest check or the
    // failure message.
    var integrityLine by remember { mutableStateOf("点一下检查本机数据（只读）") }
    // Null hides the detail text; it is only set to a string when the check reports problems.
    var integrityDetail by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Remembered with no keys, so the summary is read once while this screen stays composed. Any
    // exception from the store falls back to the default text.
    val autoBackupInfo = remember {
        runCatching { AutoBackupStore.summaryText() }.getOrDefault("暂无自动备份")
    }

    SettingsPage(SettingsGroup.DATA.label, onClose) {
        Text(
            "导出文件为明文，请妥善保管；导入按 id 合并，不会删除本机独有数据。",
            color = c.textTertiary, fontSize = 11.sp,
            modifier = Modifier.padding(end = 16.dp, top = 12.dp),
        )
        SettingsCard {
            SettingsRow(
                title = "自动备份",
                description = "每天首次启动自动存一份，只存本机、保留最近 7 份（JSON，可经「导入备份」恢复）",
                trailing = { SettingsValue(autoBackupInfo) },
            )
            HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = c.divider)
            SettingsRow(
                title = "导出备份",
                description = "JSON / CSV / Markdown / ICS 四种格式",
                onClick = { transfer.startExport() },
                trailing = { SettingsValue("›") },
            )
            HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = c.divider)
            SettingsRow(
                title = "导入备份",
                description = "只支持 JSON 备份文件，上限 16 MB",
                onClick = { transfer.startImport() },
                trailing = { SettingsValue("›") },
            )
            HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = c.divider)
            SettingsRow(
                title = "数据体检",
                description = integrityLine,
                onClick = {
                    scope.launch {
                        try {
                            // The repository query runs on the IO dispatcher. Each row is copied
                            // field by field into IntegrityTask for the checker.
                            val tasks = withContext(Dispatchers.IO) { ServiceLocator.repo.queryAll() }
                                .map { t ->
                                    IntegrityTask(
                                        t.id,
                                        t.title,
                                        t.dueAt,
                                        t.startAt,
                                        t.done,
                                        t.doneAt,
                                        t.createdAt,
                                        t.updatedAt,
                                        t.parentId,
                                        t.priority,
                                    )
                                }
                            // After withContext returns, the check and the state writes run back
                            // on the scope's own context.
                            val r = Integrity.check(tasks)
                            integrityLine = Integrity.summary(r)
                            integrityDetail =
                                if (r.ok) null else r.issues.joinToString("\n") {
                                    Integrity.codeLabel(it.code) + " ×${it.count}"
                                }
                        } catch (e: Exception) {
                            // Any exception from the query, the mapping or the check ends here.
                            // Clearing the detail hides any problem list left over from an earlier
                            // check.
                            integrityLine = "检查失败：读不到本机数据"
                            integrityDetail = null
                        }
                    }
                },
                trailing = { SettingsValue("›") },
            )
        }
        // Copying the delegated state into a local val lets the null check smart-cast it for Text.
        val detail = integrityDetail
        if (detail != null) {
            Text(
                detail,
                color = c.textTertiary, fontSize = 11.sp,
                modifier = Modifier.padding(end = 16.dp, top = 8.dp),
            )
        }
    }
}
