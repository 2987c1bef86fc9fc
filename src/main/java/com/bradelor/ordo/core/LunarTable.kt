package com.bradelor.ordo.core

import java.time.LocalDate

internal class LunarTable(val years: Map<Int, LunarYear>, private val terms: Map<Int, IntArray>) {
    /** Row whose range covers [date]: the year (this or the previous) whose 正月初一 is `<= date`. */
    fun rowAt(date: LocalDate): LunarYear? {
        val year: Int = date.year
        val from = date.year - 1
        if (from > year) return null
        var y = year
        // Tries this year, then the previous one. For example, a January date before 正月初一 resolves
        // to last year's row.
        while (y >= from) { years[y]?.let { if (!it.newYear().isAfter(date)) return it }; y-- }
        return null
    }
    fun row(y: Int): LunarYear? = years[y]
    fun termsOf(y: Int): IntArray? = terms[y]
}
