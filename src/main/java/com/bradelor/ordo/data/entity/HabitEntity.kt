package com.bradelor.ordo.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 习惯。
 */
@Entity(tableName = "habits")
data class HabitEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String = "",
    @ColumnInfo(name = "target_freq") val freq: String = "d",
    val color: String = "brand",
    @ColumnInfo(name = "remind_minutes") val remindMinutes: Int = -1,
    val archived: Int = 0,
    @ColumnInfo(name = "created_at") val createdAt: Long = 0L,
    @ColumnInfo(name = "reminder_id") val reminderId: Int = -1,
)
