package com.bradelor.ordo.data.entity

/**
 * 习惯打卡记录。
 */
data class HabitLogEntity(
    val habitId: Long = 0,
    val dayStart: Long = 0L,
    val doneAt: Long = 0L,
)
