/*
 * A Gregorian year, month and day that converts to LocalDate or a zero-padded year-month-day
 * string.
 */
package com.bradelor.ordo.core

import java.time.LocalDate

/** 公历日期。 */
data class SolarDate(val y: Int, val m: Int, val d: Int, val fellBack: Boolean = false) {
    fun toLocalDate(): LocalDate = LocalDate.of(y, m, d)
    fun format(): String = "${zero4(y)}-${zero2(m)}-${zero2(d)}"
}
