package com.bradelor.ordo.data.entity

/**
 * 纪念日。
 */
data class AnniversaryEntity(
    val id: Long = 0,
    val title: String = "",
    val date: Long = 0L,
    val yearly: Int = 0,
    val remindDays: Int = -1,
    val createdAt: Long = 0L,
    val reminderId: Int = -1,
    val calendarType: Int = 0,
    val lunarLeap: Int = 0,
)
