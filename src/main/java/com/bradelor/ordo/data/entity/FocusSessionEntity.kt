package com.bradelor.ordo.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.Index

/**
 * 专注会话记录。
 */
@Entity(tableName = "focus_sessions", indices = [Index(value = ["started_at"], name = "idx_focus_started")])
data class FocusSessionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "task_id") val taskId: Long = 0L,
    @ColumnInfo(name = "start_at") val startAt: Long = 0L,
    @ColumnInfo(name = "end_at") val endAt: Long = 0L,
    val minutes: Int = 0,
    @ColumnInfo(name = "plan_minutes") val planMinutes: Int = 25,
    val completed: Int = 0,
    @ColumnInfo(name = "reminder_id") val reminderId: Int = -1,
    val kind: String = "work",
    @ColumnInfo(name = "started_at") val startedAt: Long = 0L,
    @ColumnInfo(name = "ended_at") val endedAt: Long = 0L,
    @ColumnInfo(name = "created_at") val createdAt: Long = 0L,
)
