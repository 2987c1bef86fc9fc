package com.bradelor.ordo.ui.today

import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.core.parseQuickAdd
import com.bradelor.ordo.core.parseTagTokens
import com.bradelor.ordo.core.stripTagTokens

private const val PREVIEW_DEFAULT_SUFFIX = "（默认）"

/**
 * Preview data for the quick-add row: the date text to show, whether it came from a
 * parsed date phrase, and the tags found in the input.
 */
data class QuickPreview(
    val dateText: String,
    val matched: Boolean,
    val tags: List<String>,
) {
    companion object {
        /**
         * Returns null for blank input. Without a recognised date phrase the date text falls
         * back to the selected day (or today when none is selected), marked as the default.
         */
        fun of(text: String, selectedDay: Long, now: Long): QuickPreview? {
            val trimmed = text.trim()
            if (trimmed.isEmpty()) return null
            val tags = parseTagTokens(trimmed)
            // Date phrases are parsed only from the text left after removing tag tokens.
            val body = stripTagTokens(trimmed).trim()
            // Input with only tags still returns its tags, but with empty date text and no default
            // day.
            if (body.isEmpty()) return QuickPreview(dateText = "", matched = false, tags = tags)
            val parsed = parseQuickAdd(body, now)
            if (parsed.matched) {
                return QuickPreview(dateText = parsed.hint, matched = true, tags = tags)
            }
            // A selectedDay of zero or less counts as no selection, so the fallback is the start
            // of today.
            val target = if (selectedDay <= 0L) Dates.startOfDay(now) else selectedDay
            return QuickPreview(
                dateText = "${Dates.formatDate(target)}$PREVIEW_DEFAULT_SUFFIX",
                matched = false,
                tags = tags,
            )
        }
    }
}
