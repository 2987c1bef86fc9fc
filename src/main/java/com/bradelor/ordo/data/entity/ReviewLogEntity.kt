package com.bradelor.ordo.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Every field has a default, so it can be built with no arguments.
 */
@Entity(tableName = "review_logs")
data class ReviewLogEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val day: Long = 0,
    val note: String = "",
    @ColumnInfo(name = "created_at") val createdAt: Long = 0
)
