package com.bradelor.ordo.core

/**
 * 纪念日实体。
 *
 * - [date]：目标日的本地 0 点时间戳（毫秒）；0 表示未设置。
 * - [calendarType]：0=阳历（默认）/ 1=农历（按每年农历日推算）。
 * - [remindDays]：提前提醒天数，≥0。-1 表示不提醒。
 * - [reminderId]：绑定的提醒 id，-1 表示无。
 */
data class Anniv(
    val id: Long = 0,
    val title: String = "",
    val date: Long = 0L,
    val yearly: Boolean = true,
    val remindDays: Int = ANNIV_REMIND_DAYS_DEFAULT,
    val createdAt: Long = 0L,
    val reminderId: Int = -1,
    val calendarType: Int = ANNIV_CALENDAR_SOLAR,
    /** 0=非闰(默认) / 1=按闰月计(仅农历生效)。 */
    val lunarLeap: Int = ANNIV_LEAP_OFF,
)
