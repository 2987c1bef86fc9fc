package com.bradelor.ordo.model

/**
 * 任务备份 POJO。
 *
 * priority 存 Int 值，category 存 String 值，而非 enum。
 */
data class BackupTask(
    val id: Long = 0,
    val title: String = "",
    val note: String = "",
    val dueAt: Long = 0L,
    val startAt: Long = 0L,
    val isAllDay: Boolean = false,
    val remindMinutes: Int = REMIND_NONE,
    val priority: Int = Priority.P2.value,
    val category: String = Category.WORK.value,
    val categoryId: Long = 0L,
    val done: Boolean = false,
    val doneAt: Long = 0L,
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L,
    val parentId: Long = 0L,
    val repeatRule: String = "",
)
