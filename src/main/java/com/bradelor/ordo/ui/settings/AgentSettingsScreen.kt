/*
 * Renders the agent access settings page, with switches for the service and LAN access, a port
 * field, the token with copy and reset, and a client configuration example. Every persisted change
 * goes through the local apply, which stores the new AgentConfig, calls AgentController.sync, then
 * reads back the running flag and last error so the page shows what the controller reports. The
 * screen state (cfg, portText, running, notice) lives in remember and is seeded once from stored
 * config and the controller. Port edits stay in portText until the Apply button validates and
 * commits them.
 */
package com.bradelor.ordo.ui.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradelor.ordo.core.SettingsGroup
import com.bradelor.ordo.data.agent.AgentConfig
import com.bradelor.ordo.data.agent.AgentController
import com.bradelor.ordo.ui.theme.OrdoTokens

/**
 * 设置 -> Agent 接入：MCP Server 开关 / 端口 / 局域网暴露 / 访问 Token / 接入示例。
 */
@Composable
fun AgentSettingsScreen(onClose: () -> Unit) {
    val c = OrdoTokens.colors
    val context = LocalContext.current
    // Seeded only on first composition, since remember has no keys; every control reads from cfg,
    // and only apply replaces it.
    var cfg by remember { mutableStateOf(AgentConfig.read(context)) }
    var portText by remember { mutableStateOf(cfg.port.toString()) }
    var running by remember { mutableStateOf(AgentController.isRunning) }
    var notice by remember { mutableStateOf("") }

    // The config is written before sync because sync is given only the context. running and notice
    // are read after sync so they reflect its outcome.
    fun apply(newCfg: AgentConfig) {
        AgentConfig.write(context, newCfg)
        AgentController.sync(context)
        cfg = newCfg
        running = AgentController.isRunning
        // Resets the port field to the committed value, discarding any unapplied typing.
        portText = newCfg.port.toString()
        // With no error this clears the notice, so an earlier message such as "Token copied"
        // disappears after any applied change.
        notice = AgentController.lastError?.let { "启动失败：$it" } ?: ""
    }

    SettingsPage(title = SettingsGroup.AGENT.label, onClose = onClose) {
        SettingsCard {
            SettingsRow(title = "启用 Agent 接入（MCP）", description = "外部 AI 助手凭 Token 读取任务、排计划、写回") {
                Switch(
                    checked = cfg.enabled,
                    onCheckedChange = { apply(cfg.copy(enabled = it)) },
                )
            }
            HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), color = c.divider)
            SettingsRow(title = "端口", description = "1024–65535；默认 7717") {
                OutlinedTextField(
                    value = portText,
                    onValueChange = {
                        if (it.length <= 5 && it.all(Char::isDigit)) portText = it
                    },
                    modifier = Modifier.width(104.dp),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                TextButton(onClick = {
                    val p = portText.toIntOrNull()
                    if (p == null || p !in 1024..65535) {
                        notice = "端口需在 1024–65535 之间"
                        portText = cfg.port.toString()
                    } else if (p != cfg.port) {
                        apply(cfg.copy(port = p))
                    }
                }) { Text("应用") }
            }
            HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), color = c.divider)
            SettingsRow(
                title = "允许局域网访问",
                description = "同 WiFi 的手机 / 电脑上的 Agent 也能接；Token 泄露风险随之变大",
            ) {
                Switch(
                    checked = cfg.allowLan,
                    onCheckedChange = { apply(cfg.copy(allowLan = it)) },
                )
            }
            HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), color = c.divider)
            SettingsRow(title = "服务状态") {
                Text(
                    if (running) "运行中 · ${AgentController.endpoint(cfg)}" else "未开启",
                    fontSize = 13.sp,
                    color = if (running) c.textPrimary else c.textTertiary,
                )
            }
        }

        SettingsCard {
            SettingsRow(title = "访问 Token") {
                Text(
                    cfg.token,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace,
                    color = c.textSecondary,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), color = c.divider)
            SettingsRow(title = "Token 操作", description = "重置后旧 Token 立即失效") {
                TextButton(onClick = {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("Ordo Agent Token", cfg.token))
                    notice = "Token 已复制"
                }) { Text("复制") }
                // Reset is handled like any other change: a fresh token goes through apply, so it
                // is stored and synced at once.
                TextButton(onClick = { apply(cfg.copy(token = AgentConfig.newToken())) }) {
                    Text("重置")
                }
            }
        }

        // The notice row is hidden entirely when empty, so there is no blank gap.
        if (notice.isNotEmpty()) {
            Text(
                text = notice,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                fontSize = 12.sp,
                color = c.textTertiary,
            )
        }
        // 接入示例：MCP 客户端的最小配置
        Text(
            text = buildString {
                appendLine("接入示例（Hermes / 任意 MCP 客户端）：")
                // With LAN on, the sample shows a placeholder host because this screen never looks
                // up the device address. With LAN off, it shows loopback.
                val host = if (cfg.allowLan) "<本机局域网 IP>" else "127.0.0.1"
                appendLine("url: http://$host:${cfg.port}/mcp")
                appendLine("headers: { Authorization: \"Bearer <Token>\" }")
                appendLine()
                append("可用工具：list_tasks · get_task · create_task · update_task · complete_task · defer_task · get_stats · list_categories")
            },
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            fontSize = 12.sp,
            color = c.textTertiary,
        )
    }
}
