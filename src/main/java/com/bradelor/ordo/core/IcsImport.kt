/*
 * Turns calendar events into import drafts, skipping any occurrence already imported. Each event
 * is expanded into occurrences inside the window with IcsParser.expand, and each occurrence gets a
 * marker built from its uid and time. icsNoteOf writes that marker on its own line in the draft's
 * note, so icsMarkersOf can find it again on later imports. Both must keep using
 * MARKER_LINE_PREFIX.
 */
package com.bradelor.ordo.core

/** ICS 订阅导入：把事件展开成待导入草稿，按 note 里的 marker 行去重。 */
const val ICS_SOURCE_PREFIX = "订阅："
const val ICS_MARKER_PREFIX = "[ICS] "
private const val MARKER_LINE_PREFIX = "[ICS] " // marker 行的起点前缀
const val ICS_UNTITLED = "（无标题）"
const val ICS_IMPORT_MAX = 200 // 单次导入草稿上限

/**
 * For example, uid "a1" at 1000 gives "[ICS] a1 @ 1000", which is one marker per occurrence.
 */
fun icsMarkerOf(uid: String, atMs: Long): String = MARKER_LINE_PREFIX + uid + " @ " + atMs

/** 导入草稿的 note：订阅名 + marker + 原 DESCRIPTION（各占一行，描述为空时省略）。 */
fun icsNoteOf(subscriptionName: String, uid: String, atMs: Long, description: String): String {
    val base = ICS_SOURCE_PREFIX + subscriptionName + "\n" + icsMarkerOf(uid, atMs)
    val desc = description.trim()
    return if (desc.isEmpty()) base else "$base\n$desc"
}

/** 已存在的 marker 集合——按行找以 marker 前缀开头的行，而非按位置取。 */
fun icsMarkersOf(notes: List<String>): Set<String> =
    notes
        .flatMap { it.split('\n') }
        .map { it.trim() }
        .filter { it.startsWith(MARKER_LINE_PREFIX) }
        .toSet()

/** 展开事件并对照已有 note 里的 marker 去重，超出上限的计入 truncated。 */
fun planIcsImport(
    events: List<IcsEvent>,
    existingNotes: List<String>,
    subscriptionName: String,
    fromMs: Long,
    toMs: Long,
): IcsImportPlan {
    val seen = icsMarkersOf(existingNotes).toMutableSet()
    val drafts = mutableListOf<IcsDraft>()
    var duplicated = 0
    var truncated = 0
    for (event in events) {
        val title = event.summary.trim().ifEmpty { ICS_UNTITLED }
        for (at in IcsParser.expand(event, fromMs, toMs)) {
            val marker = icsMarkerOf(event.uid, at)
            // add returns false for a marker already present, so this catches both earlier imports
            // and repeats within this batch.
            if (!seen.add(marker)) {
                duplicated++
                continue
            }
            // The cap is checked after dedup, so duplicates are never counted as truncated.
            if (drafts.size >= ICS_IMPORT_MAX) {
                truncated++
                continue
            }
            drafts +=
                IcsDraft(
                    marker = marker,
                    title = title,
                    note = icsNoteOf(subscriptionName, event.uid, at, event.description),
                    dueAt = if (event.allDay) Dates.startOfDay(at) else at,
                    allDay = event.allDay,
                )
        }
    }
    // Sorting happens after the cap, so event order, not due time, decides which occurrences are
    // kept.
    drafts.sortWith(compareBy({ it.dueAt }, { it.marker }))
    return IcsImportPlan(drafts, duplicated, truncated)
}
