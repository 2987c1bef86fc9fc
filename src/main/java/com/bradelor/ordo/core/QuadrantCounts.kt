/*
 * Holds task counts for the four quadrants, each defaulting to zero.
 */
package com.bradelor.ordo.core

data class QuadrantCounts(val q1: Int = 0, val q2: Int = 0, val q3: Int = 0, val q4: Int = 0) {
    fun total(): Int = q1 + q2 + q3 + q4
}
