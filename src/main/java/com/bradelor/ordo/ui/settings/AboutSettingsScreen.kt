/*
 * Builds the About settings page: app name, version and privacy notes, links to three legal texts,
 * and a crash-log row that exports the newest crash record. Tapping a legal link sets local state,
 * and the composable then shows LegalScreen in place of the page until its close callback clears
 * that state. Crash records are read as file names from a directory under the app's files
 * directory. The newest `.json` record is chosen by name, and its contents are copied to a
 * user-picked destination.
 */
package com.bradelor.ordo.ui.settings

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.bradelor.ordo.BuildConfig
import com.bradelor.ordo.core.SettingsGroup
import com.bradelor.ordo.ui.theme.OrdoTokens
import java.io.File

@Composable
fun AboutSettingsScreen(onClose: () -> Unit) {
    val c = OrdoTokens.colors
    val context = LocalContext.current
    // Holds "privacy", "terms" or "notices" while a legal text is open, and null while the
    // settings list is shown.
    var legalKey by remember { mutableStateOf<String?>(null) }

    legalKey?.let { key ->
        LegalScreen(key) { legalKey = null }
        // Returning here means nothing below is composed while a legal text is open, including the
        // crash summary and the export launcher.
        return
    }

    // Crash reports stay on-device. The only way one leaves is this deliberate
    // export: the user picks a destination through the system file picker.
    val crashLine = remember { crashSummaryText(context) }
    // The picker result carries only the destination URI, so the source file name is held here. It
    // must be set before the launcher starts.
    val exportName = remember { mutableStateOf<String?>(null) }
    // The crash summary above is remembered once, so it keeps the count read at first composition
    // until this screen leaves composition.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri ->
        val name = exportName.value
        // A null URI means the user cancelled the picker, and no toast is shown.
        if (uri != null && name != null) {
            val ok = runCatching {
                val json = File(crashDir(context), name).readText()
                // If openOutputStream gives null, error() throws, so runCatching fails and the
                // failure toast is shown. A read error on the source file ends the same way.
                context.contentResolver.openOutputStream(uri)?.use { it.write(json.toByteArray()) }
                    ?: error("no output stream")
            }.isSuccess
            Toast.makeText(context, if (ok) "已导出 $name" else "导出失败", Toast.LENGTH_SHORT).show()
        }
    }

    SettingsPage(SettingsGroup.ABOUT.label, onClose) {
        SettingsCard {
            SettingsRow("应用", trailing = { SettingsValue("Ordo") })
            HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), color = c.divider)
            SettingsRow("版本", trailing = { SettingsValue(BuildConfig.VERSION_NAME) })
            HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), color = c.divider)
            SettingsRow(
                title = "隐私",
                description = "数据仅保存在本机，不上传任何服务器",
                trailing = { SettingsIcon("lock") },
            )
        }
        SettingsCard {
            SettingsRow(
                title = "隐私政策",
                onClick = { legalKey = "privacy" },
                trailing = { SettingsNavArrow() },
            )
            HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), color = c.divider)
            SettingsRow(
                title = "用户协议",
                onClick = { legalKey = "terms" },
                trailing = { SettingsNavArrow() },
            )
            HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), color = c.divider)
            SettingsRow(
                title = "第三方组件与开源许可",
                onClick = { legalKey = "notices" },
                trailing = { SettingsNavArrow() },
            )
        }
        SettingsCard {
            SettingsRow(
                title = "崩溃日志",
                description = "崩溃时自动记录（只存本机，最多 20 份）；只有你点「导出」时才离开设备",
                onClick = {
                    val latest = latestCrashFile(context)
                    if (latest == null) {
                        Toast.makeText(context, "暂无崩溃日志", Toast.LENGTH_SHORT).show()
                    } else {
                        exportName.value = latest
                        // The CreateDocument input is the suggested title in the picker, so the
                        // exported file is offered under the record's own name.
                        exportLauncher.launch(latest)
                    }
                },
                trailing = { SettingsValue(crashLine) },
            )
        }
    }
}

private fun crashDir(context: android.content.Context) = File(context.filesDir, "crash")

/**
 * File.list() returns null when the directory is missing or cannot be read; orEmpty turns that
 * into no records, so the count is 0 and there is no latest file.
 */
private fun crashNames(context: android.content.Context): List<String> =
    crashDir(context).list()?.toList().orEmpty()

// Thin wrappers that feed the real directory listing into the counting logic.
private fun crashSummaryText(context: android.content.Context): String =
    when (val count = crashCount(crashNames(context))) {
        0 -> "暂无"
        else -> "已记录 $count 份"
    }

/**
 * Names are compared as plain strings, so for ["a.json", "b.json", "x.txt"] the result is
 * "b.json". A listing without any `.json` name returns null, and tapping the row then shows the
 * "暂无崩溃日志" toast.
 */
private fun latestCrashFile(context: android.content.Context): String? =
    latestCrashName(crashNames(context))

/** Crash records are the `.json` files the crash handler writes into `filesDir/crash`. */
internal fun crashCount(names: List<String>): Int = names.count { it.endsWith(".json") }

/** Newest record by name (names start with the crash time), or null when there is none. */
internal fun latestCrashName(names: List<String>): String? = names.filter { it.endsWith(".json") }.maxOrNull()
