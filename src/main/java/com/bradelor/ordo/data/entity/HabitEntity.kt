package com.bradelor.ordo.data.entity

/**
 * 习惯。
 */
data class HabitEntity(
    val id: Long = 0,
    val name: String = "",
    val freq: String = "d",
    val color: String = "brand",
    val remindMinutes: Int = -1,
    val archived: Int = 0,
    val createdAt: Long = 0L,
    val reminderId: Int = -1,
)
