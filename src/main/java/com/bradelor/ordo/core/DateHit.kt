package com.bradelor.ordo.core

/**
 * One date the natural-language parser found. `kind` is "day" (a calendar day, `day` = its start)
 * or "precise" (an offset such as "2小时后", `ts` = the instant); `start`/`len` locate the match in
 * the text; `hasDefaultTime` marks 今晚/明晚, which imply the evening.
 */
internal data class DateHit(
    val kind: String,
    val day: Long,
    val ts: Long,
    val start: Int,
    val len: Int,
    val hasDefaultTime: Boolean,
)
