package com.bradelor.ordo.core

import java.time.ZoneId
import java.time.ZoneOffset

/** 解析出的一条日历事件。 */
data class IcsEvent(
    val uid: String = "",
    val summary: String = "",
    val description: String = "",
    val startMs: Long = 0L,
    val allDay: Boolean = false,
    val endMs: Long = 0L,
    val rrule: String = "",
    val zone: ZoneId = ZoneOffset.UTC,
)
