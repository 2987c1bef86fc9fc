/*
 * Room row for the categories table, one per task category.
 */
package com.bradelor.ordo.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * created_at also has a database default of 0, matching its Kotlin default.
 */
@Entity(tableName = "categories")
data class CategoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String = "",
    val color: String = "",
    val sort: Int = 0,
    @ColumnInfo(name = "created_at", defaultValue = "0") val createdAt: Long = 0,
)
