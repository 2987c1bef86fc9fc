/*
 * Shows the reminder settings page in Compose: a notification-permission row, a switch for the
 * ongoing next-task notification, and a row leading to the exact-alarm settings page that appears
 * only while exact alarms are not granted. Row text and colours come from MineViewModel state,
 * while the switch position comes from ServiceLocator.settings, so the two flows are collected
 * separately. Taps on the permission row go through onNotifyClick. That function chooses between
 * the runtime permission dialog and the system notification settings, based on the current grant
 * and the API level.
 */
package com.bradelor.ordo.ui.settings

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.SettingsGroup
import com.bradelor.ordo.remind.NextTaskNotify
import com.bradelor.ordo.ui.mine.MineUiState
import com.bradelor.ordo.ui.mine.MineViewModel
import com.bradelor.ordo.ui.theme.OrdoTokens

/** 提醒通知子页：通知权限（授权/去设置）+ 下一任务常驻通知开关 + 精确闹钟授权引导。 */
@Composable
fun ReminderSettingsScreen(onClose: () -> Unit, viewModel: MineViewModel = viewModel()) {
    val colors = OrdoTokens.colors
    val context = LocalContext.current
    val state = viewModel.state.collectAsStateWithLifecycle()
    // The switch reads this stored setting rather than view-model state, so it reflects exactly
    // what setNextTaskOngoing last wrote.
    val settingsState = ServiceLocator.settings.state.collectAsStateWithLifecycle()

    // Keyed on Unit, so reload runs once each time the page enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.reload() }

    val notifyLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
            // The granted/denied boolean is ignored; permissions are re-read instead, so
            // notifyEnabled matches the real system state after the dialog closes.
            viewModel.refreshPermissions()
        }

    SettingsPage(SettingsGroup.REMINDER.label, onClose) {
        SettingsCard {
            // Passes the State holder, not its value, so onNotifyClick sees the grant as it is at
            // tap time.
            SettingsRow(title = "通知提醒", onClick = { onNotifyClick(notifyLauncher, state, context) }) {
                SettingsValue(
                    text = if (state.value.notifyEnabled) "已开启" else "去设置",
                    color = if (state.value.notifyEnabled) colors.success else colors.danger,
                )
                SettingsChevron()
            }
            HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = colors.divider)
            SettingsRow(
                title = "下一条任务常驻通知",
                description = "通知栏固定一条，可一键完成 / 推迟到明天",
            ) {
                Switch(
                    checked = settingsState.value.nextTaskOngoing,
                    onCheckedChange = { enabled ->
                        ServiceLocator.settings.setNextTaskOngoing(enabled)
                        if (enabled) {
                            // The flag is stored before refreshNow or cancel runs.
                            NextTaskNotify.refreshNow(context)
                            // 开启时若常驻通知无处可显（通知权限关着），顺势引一下授权，免得开了没效果
                            if (!state.value.notifyEnabled) onNotifyClick(notifyLauncher, state, context)
                        } else {
                            // Turning the switch off removes the notification at once instead of
                            // leaving it in the shade.
                            NextTaskNotify.cancel(context)
                        }
                    },
                )
            }
            // 精确闹钟关着时，提醒可能被推迟（15 分钟以上）——给出授权入口，避免用户不知情
            if (!state.value.exactAlarmEnabled) {
                HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = colors.divider)
                SettingsRow(
                    title = "提醒可能延迟",
                    description = "系统关闭了精确闹钟授权，提醒可能晚 15 分钟以上",
                    onClick = { openExactAlarmSettings(context) },
                ) {
                    SettingsValue(text = "允许精确闹钟", color = colors.danger)
                    SettingsChevron()
                }
            }
        }
    }
}

private fun openNotificationSettings(context: Context) {
    // 跳转到本应用的通知设置页
    val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(
        Settings.EXTRA_APP_PACKAGE,
        context.packageName,
    )
    context.startActivity(intent)
}

/** 打开精确闹钟授权页；启动失败时回退到应用详情页。 */
private fun openExactAlarmSettings(context: Context) {
    // ACTION_REQUEST_SCHEDULE_EXACT_ALARM exists only from API 31 (S), so on older versions the
    // tap does nothing.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
    val uri = Uri.parse("package:${context.packageName}")
    // If no activity handles the exact-alarm intent, the failure is caught and the app details
    // page opens with the same package URI.
    runCatching {
        context.startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, uri))
    }.onFailure {
        context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri))
    }
}

/** 通知权限：已授权 → 去系统设置（管理开关）；未授权 → 系统弹窗（API33+），更低版本去系统设置。 */
private fun onNotifyClick(
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    state: State<MineUiState>,
    context: Context,
) {
    // With permission already granted, the dialog cannot change anything, so the user is sent to
    // system settings to manage the toggle.
    if (state.value.notifyEnabled) {
        openNotificationSettings(context)
    } else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; the outcome arrives in the
        // launcher callback above.
        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    } else {
        // Below API 33 there is no permission dialog, so the system notification settings page is
        // the only way to enable notifications.
        openNotificationSettings(context)
    }
}
