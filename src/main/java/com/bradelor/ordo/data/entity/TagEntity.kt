package com.bradelor.ordo.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** A user-defined, colour-tagged label. */
@Entity(tableName = "tags")
data class TagEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String = "",
    @ColumnInfo(name = "name_key") val nameKey: String = "",
    val color: String = "brand",
    @ColumnInfo(name = "created_at") val createdAt: Long = 0
)
