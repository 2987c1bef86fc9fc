@file:JvmName("ThemeModeKt")

package com.bradelor.ordo.core

// 默认主题模式：跟随系统。
val DEFAULT_THEME_MODE: ThemeMode = ThemeMode.AUTO

// 按 wire 字符串解析主题模式。未知字符串 → null。
fun themeModeOf(raw: String?): ThemeMode? = ThemeMode.entries.firstOrNull { it.wire == raw }
