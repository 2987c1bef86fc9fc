package com.bradelor.ordo.core

import kotlin.math.abs

/** A resolved lunar date. Negative [m] = that month's leap instance (so -4 = 闰四月). */
data class LunarDate(val y: Int, val m: Int, val d: Int) {
    /**
     * Both leap and month derive from the sign of m.
     */
    val leap: Boolean get() = m < 0
    val month: Int get() = abs(m)
    /** e.g. "农历4月28日" or "农历4月28日（闰）". */
    fun label() = lunarLabel(month, d, leap)
}
