/*
 * Curve header tabs, each pairing a wire string with a display label.
 */
package com.bradelor.ordo.ui.quad

/** Curve header tab. */
enum class CurveMode(val wire: String, val label: String) {
    LOAD("load", "工作量"),
    BURNDOWN("burndown", "燃尽"),
    DONE("done", "节奏");

    companion object {
        /**
         * A null or unmatched wire string resolves to LOAD.
         */
        fun of(wire: String?): CurveMode = entries.find { it.wire == wire } ?: LOAD
    }
}
