package com.bradelor.ordo.core

/** 设置页分组. */
enum class SettingsGroup(val wire: String, val label: String) {
    /**
     * Each wire value is a unique lowercase key, and label is the display text.
     */
    APPEARANCE("appearance", "外观"),
    INTERACTION("interaction", "交互与手势"),
    REMINDER("reminder", "提醒与通知"),
    DATA("data", "数据与备份"),
    AGENT("agent", "Agent 接入"),
    ABOUT("about", "关于"),
}
