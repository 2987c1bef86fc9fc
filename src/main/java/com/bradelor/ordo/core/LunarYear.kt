/*
 * Lunar year row: parallel month and day-length arrays, counted from the solar date newYear
 * returns.
 */
package com.bradelor.ordo.core

import java.time.LocalDate

internal class LunarYear(val y: Int, private val nyMonth: Int, private val nyDay: Int,
                         val months: IntArray, val days: IntArray) {
    fun newYear(): LocalDate = LocalDate.of(y, nyMonth, nyDay)
}
