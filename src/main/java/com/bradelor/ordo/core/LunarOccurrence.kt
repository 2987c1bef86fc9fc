package com.bradelor.ordo.core

/** A lunar-resolved next-occurrence request: the solar date + back-derived lunar fields (may
 *  differ from input when the year has the leap-month fallback / day clamp). */
data class LunarOccurrence(
    val solar: SolarDate, val lunar: LunarDate,
    val fellBack: Boolean = false, val clamped: Boolean = false,
) {
    /** Label of the actually-resolved lunar date. */
    val lunarLabel: String get() = lunar.label()
}
