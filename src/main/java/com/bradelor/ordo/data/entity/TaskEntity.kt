package com.bradelor.ordo.data.entity

/**
 * done and isAllDay are held as Int, and the reminder and nag ids default to -1 rather than 0.
 */
data class TaskEntity(
    val id: Long = 0,
    val title: String = "",
    val note: String = "",
    val dueAt: Long = 0,
    val isAllDay: Int = 0,
    val remindMinutes: Int = -1,
    val priority: Int = 2,
    val category: String = "work",
    val done: Int = 0,
    val doneAt: Long = 0,
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
    val reminderId: Int = -1,
    val parentId: Long = 0,
    val repeatRule: String = "",
    val nagMinutes: Int = 0,
    val nagId2: Int = -1,
    val nagId3: Int = -1,
    val categoryId: Long = 0,
    val startAt: Long = 0
)
