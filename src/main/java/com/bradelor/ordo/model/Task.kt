package com.bradelor.ordo.model

/**
 * Fields are vars, so a Task can be edited in place; reminder and nag ids default to -1, times and
 * ids to 0.
 */
data class Task(
    var id: Long = 0L,
    var title: String = "",
    var note: String = "",
    var dueAt: Long = 0L,
    var startAt: Long = 0L,
    var isAllDay: Boolean = false,
    var remindMinutes: Int = -1,
    var priority: Int = Priority.P2.value,
    var category: String = Category.WORK.value,
    var categoryId: Long = 0L,
    var done: Boolean = false,
    var doneAt: Long = 0L,
    var createdAt: Long = 0L,
    var updatedAt: Long = 0L,
    var reminderId: Int = -1,
    var parentId: Long = 0L,
    var repeatRule: String = "",
    var nagMinutes: Int = 0,
    var nagId2: Int = -1,
    var nagId3: Int = -1,
)
