package com.bradelor.ordo.data.entity

/**
 * 专注会话记录。
 */
data class FocusSessionEntity(
    val id: Long = 0,
    val taskId: Long = 0L,
    val startAt: Long = 0L,
    val endAt: Long = 0L,
    val minutes: Int = 0,
    val planMinutes: Int = 25,
    val completed: Int = 0,
    val reminderId: Int = -1,
    val kind: String = "work",
    val startedAt: Long = 0L,
    val endedAt: Long = 0L,
    val createdAt: Long = 0L,
)
