package com.bradelor.ordo.core

// 主题模式（"外观"偏好）的枚举 + 线上格式映射：wire 为存储用字符串，label 为显示文本。
enum class ThemeMode(val wire: String, val label: String) {
    /**
     * Wire strings are stored; renaming one makes themeModeOf return null.
     */
    AUTO("auto", "跟随系统"),
    LIGHT("light", "浅色"),
    DARK("dark", "深色");

    // 解析“是否实际深色”。AUTO 跟随 systemDark；显式浅/深色忽略 systemDark。
    fun isDark(systemDark: Boolean): Boolean = when (this) {
        AUTO -> systemDark
        LIGHT -> false
        DARK -> true
    }
}
