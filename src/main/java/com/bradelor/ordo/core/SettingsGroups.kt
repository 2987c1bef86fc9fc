/*
 * Supplies the default settings group, a lookup from a group's wire string, the one-line subtitle
 * shown under each group row, and the fixed labels and messages for the bottom-bar slot settings.
 * Each subtitle is built from the preferences and flags passed in, so it follows whatever state
 * the caller supplies.
 */
package com.bradelor.ordo.core

/**
 * 「设置」页分组的默认值、摘要文本与功能栏相关文案。
 */

/** 首屏默认选中的分组。 */
val DEFAULT_SETTINGS_GROUP = SettingsGroup.APPEARANCE

/** wire 标识 → 分组;未命中 null。 */
fun settingsGroupOf(raw: String?): SettingsGroup? =
    SettingsGroup.entries.find { it.wire == raw }

/**
 * 分组的摘要文本——列表行副标题的来源,由 [UiPrefs] 与通知授权等状态映射成一句人话。
 *
 * @param notifyEnabled 系统通知是否已授权
 * @param versionName 不带 v 前缀的版本号
 */
fun settingsGroupSummary(
    group: SettingsGroup,
    prefs: UiPrefs,
    notifyEnabled: Boolean,
    versionName: String,
    /** AI 助手是否开启。 */
    agentEnabled: Boolean = false,
): String = when (group) {
    SettingsGroup.APPEARANCE -> prefs.themeMode.label
    SettingsGroup.INTERACTION -> "右滑${prefs.swipeRight.label} · 左滑${prefs.swipeLeft.label}"
    // Notification permission is checked first, so with notifyEnabled false the row reads "未开启"
    // even when nextTaskOngoing is true.
    SettingsGroup.REMINDER ->
        if (!notifyEnabled) "未开启"
        else if (prefs.nextTaskOngoing) "已开启 · 常驻通知" else "已开启"
    SettingsGroup.DATA -> "导出 / 导入"
    SettingsGroup.AGENT -> if (agentEnabled) "已开启 · MCP" else "未开启"
    // versionName must come without a leading v; "1.4.0" becomes "v1.4.0".
    SettingsGroup.ABOUT -> "v$versionName"
}

/**
 * 底栏槽位(格 4 / 格 5)的摘要文本——功能栏设置行副标题的来源。
 */
fun tabbarSummary(slot4Label: String, slot5Label: String): String = "$LABEL_TABBAR_SLOT4 $slot4Label · $LABEL_TABBAR_SLOT5 $slot5Label"

const val LABEL_TABBAR = "功能栏"
const val LABEL_TABBAR_SLOT4 = "第 4 格"
const val LABEL_TABBAR_SLOT5 = "第 5 格"
const val SUB_TABBAR = "改完立即生效，重启后保持"
const val SUB_TABBAR_SLOT4 = "日历 / 四象限 二选一"
const val SUB_TABBAR_SLOT5 = "日历 / 专注 / 习惯 / 统计 / 无；选「无」则底栏只留 4 格"
const val TABBAR_SLOT_TAKEN_TEXT = "这一格已被另一格占用，先换另一格再选"
const val TABBAR_SAVED_TEXT = "功能栏已更新"
