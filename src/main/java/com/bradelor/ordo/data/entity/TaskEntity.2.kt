package com.bradelor.ordo.data.entity

import com.bradelor.ordo.model.Task

/**
 * Stored flags are integers, and only exactly 1 reads as true, so any other stored value becomes
 * false.
 */
fun TaskEntity.toTask() = Task(
    id = id, title = title, note = note, dueAt = dueAt, startAt = startAt, isAllDay = isAllDay == 1,
    remindMinutes = remindMinutes, priority = priority, category = category,
    categoryId = categoryId, done = done == 1, doneAt = doneAt, createdAt = createdAt,
    updatedAt = updatedAt, reminderId = reminderId, parentId = parentId, repeatRule = repeatRule,
    nagMinutes = nagMinutes, nagId2 = nagId2, nagId3 = nagId3,
)

/**
 * Booleans are written back as 1 or 0, so toTask reads them back unchanged.
 */
fun Task.toEntity() = TaskEntity(
    id = id, title = title, note = note, dueAt = dueAt, startAt = startAt, isAllDay = if (isAllDay) 1 else 0,
    remindMinutes = remindMinutes, priority = priority, category = category,
    categoryId = categoryId, done = if (done) 1 else 0, doneAt = doneAt, createdAt = createdAt,
    updatedAt = updatedAt, reminderId = reminderId, parentId = parentId, repeatRule = repeatRule,
    nagMinutes = nagMinutes, nagId2 = nagId2, nagId3 = nagId3,
)
