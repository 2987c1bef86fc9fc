package com.bradelor.ordo.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * 习惯打卡记录。
 */
@Entity(tableName = "habit_logs", primaryKeys = ["habit_id", "day_start"])
data class HabitLogEntity(
    @ColumnInfo(name = "habit_id") val habitId: Long = 0,
    @ColumnInfo(name = "day_start") val dayStart: Long = 0L,
    @ColumnInfo(name = "done_at") val doneAt: Long = 0L,
)
