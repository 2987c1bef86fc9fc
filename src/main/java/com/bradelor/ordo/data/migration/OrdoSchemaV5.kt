/*
 * Builds the ordered SQL list for the v5 schema step. Each ALTER that adds a column is emitted
 * only when its ColumnFlags field says the column is absent, while the backfill, the started_at
 * index and the review_logs table are always emitted. Callers probe the existing columns, fill
 * ColumnFlags, then run the result of statements() in list order.
 */
package com.bradelor.ordo.data.migration

/** v5 迁移 SQL：已存在的列跳过对应 ALTER，其余语句总是执行。 */
object OrdoSchemaV5 {

    /**
     * Every flag defaults to false, so ColumnFlags() yields all six ALTERs plus the three fixed
     * statements, nine in total; with all six true, only three remain.
     */
    data class ColumnFlags(
        val annivHasCalendarType: Boolean = false,
        val annivHasLunarLeap: Boolean = false,
        val focusHasKind: Boolean = false,
        val focusHasStartedAt: Boolean = false,
        val focusHasEndedAt: Boolean = false,
        val focusHasCreatedAt: Boolean = false,
    )

    const val ADD_ANNIV_CALENDAR_TYPE =
        "ALTER TABLE anniversaries ADD COLUMN calendar_type INTEGER NOT NULL DEFAULT 0"
    const val ADD_ANNIV_LUNAR_LEAP =
        "ALTER TABLE anniversaries ADD COLUMN lunar_leap INTEGER NOT NULL DEFAULT 0"
    const val ADD_FOCUS_KIND =
        "ALTER TABLE focus_sessions ADD COLUMN kind TEXT NOT NULL DEFAULT 'work'"
    const val ADD_FOCUS_STARTED_AT =
        "ALTER TABLE focus_sessions ADD COLUMN started_at INTEGER NOT NULL DEFAULT 0"
    const val ADD_FOCUS_ENDED_AT =
        "ALTER TABLE focus_sessions ADD COLUMN ended_at INTEGER NOT NULL DEFAULT 0"
    const val ADD_FOCUS_CREATED_AT =
        "ALTER TABLE focus_sessions ADD COLUMN created_at INTEGER NOT NULL DEFAULT 0"
    /**
     * Only rows still at the column default 0 are touched, so running it again leaves rows that
     * are already filled alone; created_at also takes start_at.
     */
    const val BACKFILL_FOCUS_TIMES =
        "UPDATE focus_sessions SET started_at = start_at, ended_at = end_at, created_at = start_at WHERE started_at = 0"
    const val CREATE_FOCUS_STARTED_INDEX =
        "CREATE INDEX IF NOT EXISTS idx_focus_started ON focus_sessions(started_at)"
    const val CREATE_REVIEW_LOGS =
        "CREATE TABLE IF NOT EXISTS review_logs (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, day INTEGER NOT NULL DEFAULT 0, note TEXT NOT NULL DEFAULT '', created_at INTEGER NOT NULL DEFAULT 0)"

    fun statements(flags: ColumnFlags): List<String> = buildList {
        if (!flags.annivHasCalendarType) add(ADD_ANNIV_CALENDAR_TYPE)
        if (!flags.annivHasLunarLeap) add(ADD_ANNIV_LUNAR_LEAP)
        if (!flags.focusHasKind) add(ADD_FOCUS_KIND)
        if (!flags.focusHasStartedAt) add(ADD_FOCUS_STARTED_AT)
        if (!flags.focusHasEndedAt) add(ADD_FOCUS_ENDED_AT)
        if (!flags.focusHasCreatedAt) add(ADD_FOCUS_CREATED_AT)
        // Must follow the ALTERs because it writes started_at, ended_at and created_at, which have
        // to exist by then.
        add(BACKFILL_FOCUS_TIMES)
        add(CREATE_FOCUS_STARTED_INDEX)
        add(CREATE_REVIEW_LOGS)
    }
}
