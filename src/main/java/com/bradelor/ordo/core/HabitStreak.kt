package com.bradelor.ordo.core

import java.time.Instant

/** 习惯打卡日期工具。 */
object HabitStreak {

    /** ISO dayOfWeek: 周一(1)..周日(7)。 */
    fun weekdayMon1(ts: Long): Int = Instant.ofEpochMilli(ts).atZone(Dates.zone).dayOfWeek.value
}
