package com.bradelor.ordo.core

/**
 * One time the natural-language parser found. `start`/`len` locate the match in the text.
 */
internal data class TimeHit(val hour: Int, val minute: Int, val start: Int, val len: Int, val bare: Boolean = false)
