package com.bradelor.ordo.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 纪念日。
 */
@Entity(tableName = "anniversaries")
data class AnniversaryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String = "",
    @ColumnInfo(name = "target_date") val date: Long = 0L,
    val yearly: Int = 0,
    @ColumnInfo(name = "remind_days_before") val remindDays: Int = -1,
    @ColumnInfo(name = "created_at") val createdAt: Long = 0L,
    @ColumnInfo(name = "reminder_id") val reminderId: Int = -1,
    @ColumnInfo(name = "calendar_type") val calendarType: Int = 0,
    @ColumnInfo(name = "lunar_leap") val lunarLeap: Int = 0,
)
