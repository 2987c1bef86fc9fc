/*
 * Room row linking one task to one tag; the composite key on task_id and tag_id allows each pair
 * only once.
 */
package com.bradelor.ordo.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(tableName = "task_tags", primaryKeys = ["task_id", "tag_id"])
data class TaskTagEntity(
    @ColumnInfo(name = "task_id") val taskId: Long = 0L,
    @ColumnInfo(name = "tag_id") val tagId: Long = 0L,
    @ColumnInfo(name = "created_at") val createdAt: Long = 0L,
)
