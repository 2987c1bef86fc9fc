/*
 * Builds the data section of the settings card as four stacked rows: a read-only automatic-backup
 * status line, export, import and a data integrity check. Export and import hand off to the given
 * MineTransfer. The integrity check runs in the caller's coroutine scope with the two shared
 * MutableState holders, and the first of these supplies the fourth row's description.
 */
package com.bradelor.ordo.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bradelor.ordo.ui.mine.MineTransfer
import com.bradelor.ordo.ui.theme.OrdoColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Declared on ColumnScope, so the rows stack inside the caller's Column.
 */
@Composable
internal fun ColumnScope.DataSettingsCardContent(
    c: OrdoColors,
    transfer: MineTransfer,
    scope: CoroutineScope,
    autoBackupLine: String,
    integrityLine: MutableState<String>,
    integrityDetail: MutableState<String>,
) {
                // ── Row 1：本机自动备份（只读状态，点击不动作）──
                SettingsRow(
                    label = "自动备份",
                    description = "每天首次启动自动存一份，只存本机、保留最近 7 份（JSON，可经「导入备份」恢复）",
                    trailing = {
                        AutoBackupLine(text = autoBackupLine)
                    },
                )
                // The same 16 dp inset divider separates each pair of rows, and none follows the
                // last row.
                HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), color = c.divider)

                // ── Row 2：导出 ──
                SettingsRow(
                    label = "导出备份",
                    description = "JSON / CSV / Markdown / ICS 四种格式",
                    action = remember(transfer) { { transfer.startExport() } },
                    trailing = { OutlinedButtonText() },
                )
                // The row's click lambda is remembered per transfer instance, so recomposition
                // reuses it until transfer changes.
                HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), color = c.divider)

                // ── Row 3：导入 ──
                SettingsRow(
                    label = "导入备份",
                    description = "只支持 JSON 备份文件，上限 16 MB",
                    action = remember(transfer) { { transfer.startImport() } },
                    trailing = { OutlinedButtonText() },
                )
                HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), color = c.divider)

                // ── Row 4：数据体检 ──
                val integrityDesc = integrityLine.value
                // Reading integrityLine.value during composition subscribes this row, so any write
                // to that state recomposes it with the new description.
                SettingsRow(
                    label = "数据体检",
                    description = integrityDesc,
                    action = remember(scope) {
                        {
                            // Each tap launches a separate coroutine in the supplied scope.
                            scope.launch {
                                // Both state holders are passed in, so the check shares them with
                                // this row.
                                integrityCheck(integrityLine, integrityDetail)
                            }
                        }
                    },
                    trailing = { OutlinedButtonText() },
                )
}
