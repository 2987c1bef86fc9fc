/*
 * Stores tasks in the Room tasks table and converts them to and from the model Task. The two
 * flags, isAllDay and done, are Int columns. toTask turns them into booleans and toEntity turns
 * them back, while every other field is copied by name. A fresh row starts with remindMinutes,
 * reminderId, nagId2 and nagId3 at -1 and the other numbers at 0.
 */
package com.bradelor.ordo.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.Index
import com.bradelor.ordo.model.Task

/**
 * The index on category_id, named idx_tasks_category_id, serves queries that filter by category
 * id. The category text and category_id are separate columns, and both are copied.
 */
@Entity(tableName = "tasks", indices = [Index(value = ["category_id"], name = "idx_tasks_category_id")])
data class TaskEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String = "",
    val note: String = "",
    @ColumnInfo(name = "due_at") val dueAt: Long = 0,
    @ColumnInfo(name = "is_all_day") val isAllDay: Int = 0,
    @ColumnInfo(name = "remind_minutes") val remindMinutes: Int = -1,
    val priority: Int = 2,
    val category: String = "work",
    val done: Int = 0,
    @ColumnInfo(name = "done_at") val doneAt: Long = 0,
    @ColumnInfo(name = "created_at") val createdAt: Long = 0,
    @ColumnInfo(name = "updated_at") val updatedAt: Long = 0,
    @ColumnInfo(name = "reminder_id") val reminderId: Int = -1,
    @ColumnInfo(name = "parent_id") val parentId: Long = 0,
    @ColumnInfo(name = "repeat_rule") val repeatRule: String = "",
    @ColumnInfo(name = "nag_minutes") val nagMinutes: Int = 0,
    @ColumnInfo(name = "nag_id2") val nagId2: Int = -1,
    @ColumnInfo(name = "nag_id3") val nagId3: Int = -1,
    @ColumnInfo(name = "category_id") val categoryId: Long = 0,
    @ColumnInfo(name = "start_at") val startAt: Long = 0
)


/**
 * Only the value 1 reads as true, so a stored 0 or 2 in done or is_all_day gives false.
 */
fun TaskEntity.toTask() = Task(
    id = id, title = title, note = note, dueAt = dueAt, startAt = startAt, isAllDay = isAllDay == 1,
    remindMinutes = remindMinutes, priority = priority, category = category,
    categoryId = categoryId, done = done == 1, doneAt = doneAt, createdAt = createdAt,
    updatedAt = updatedAt, reminderId = reminderId, parentId = parentId, repeatRule = repeatRule,
    nagMinutes = nagMinutes, nagId2 = nagId2, nagId3 = nagId3,
)

/**
 * true is written as 1 and false as 0, and all twenty columns are filled, matching toTask field
 * for field so flags survive a round trip.
 */
fun Task.toEntity() = TaskEntity(
    id = id, title = title, note = note, dueAt = dueAt, startAt = startAt, isAllDay = if (isAllDay) 1 else 0,
    remindMinutes = remindMinutes, priority = priority, category = category,
    categoryId = categoryId, done = if (done) 1 else 0, doneAt = doneAt, createdAt = createdAt,
    updatedAt = updatedAt, reminderId = reminderId, parentId = parentId, repeatRule = repeatRule,
    nagMinutes = nagMinutes, nagId2 = nagId2, nagId3 = nagId3,
)
