package com.bradelor.ordo.core

/**
 * 会话级提醒句柄:ok=是否创建了提醒,reminderId=提醒 id(默认 -1)。
 */
data class FocusReminder(
    val ok: Boolean = false,
    val reminderId: Int = -1,
)
