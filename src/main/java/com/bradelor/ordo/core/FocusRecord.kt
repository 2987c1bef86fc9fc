package com.bradelor.ordo.core

/**
 * 一次专注会话的记录 DTO。
 */
data class FocusRecord(
    val id: Long = 0L,
    val taskId: Long = 0L,
    val startAt: Long = 0L,
    val endAt: Long = 0L,
    val minutes: Int = 0,
    val planMinutes: Int = FOCUS_DEFAULT_MINUTES,
    val completed: Boolean = false,
    val reminderId: Int = FOCUS_REMIND_NONE, // 配对提醒 id;-1=未创建
)
