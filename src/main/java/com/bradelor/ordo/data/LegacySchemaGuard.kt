/*
 * Room calls this object at two points. On the first creation of the database file it seeds
 * categories. On every open it creates missing tables, then adds missing columns, then creates
 * indexes, then tries the seed again. Each statement runs in its own runCatching, so a failing
 * step is logged under TAG and the remaining steps still run. Every step checks before it writes,
 * so once the schema is complete, repeating the steps on each open changes nothing.
 */
package com.bradelor.ordo.data

import android.util.Log
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

/** 打开数据库时补齐旧库缺失的表、列和索引，并在空库中插入默认分类。 */
internal object LegacySchemaGuard : RoomDatabase.Callback() {

    /**
     * Room calls this only when the file is first created, after it has built the entity tables.
     */
    override fun onCreate(db: SupportSQLiteDatabase) {
        super.onCreate(db)
        seedDefaultCategories(db)
    }

    override fun onOpen(db: SupportSQLiteDatabase) {
        super.onOpen(db)
        // Tables come first because the seed at the end reads categories. IF NOT EXISTS makes this
        // a no-op when Room already created them.
        for (ddl in TABLE_DDL) runCatching { db.execSQL(ddl) }
            .onFailure { Log.w(TAG, "table ignored: $ddl / ${it.message}") }
        // Columns must come before indexes: idx_tasks_category_id and idx_focus_started cover
        // category_id and started_at, which older tables only gain through these patches.
        for (p in COLUMN_PATCHES) ensureColumn(db, p)
        for (ddl in INDEX_DDL) runCatching { db.execSQL(ddl) }
            .onFailure { Log.w(TAG, "index ignored: $ddl / ${it.message}") }
        // On a fresh database this runs right after onCreate has seeded, and the count check then
        // skips it.
        seedDefaultCategories(db)
    }

    /** 表为空时插入默认分类。 */
    private fun seedDefaultCategories(db: SupportSQLiteDatabase) {
        runCatching {
            // countOf returns -1 when it cannot read a count, and -1 also skips here, so only an
            // exact 0 for both tables seeds. The return exits the whole function because
            // runCatching is inline.
            if (countOf(db, "categories") != 0L) return
            if (countOf(db, "tasks") != 0L) return  // 已有任务时不插入默认分类
            // The four rows use fixed ids 1 to 4. The NOT EXISTS clause repeats the empty check
            // inside the statement itself.
            db.execSQL(
                "INSERT INTO categories (id, name, color, sort) " +
                "SELECT id, name, color, sort FROM (" +
                "SELECT 1 AS id, '工作' AS name, '#A93B2F' AS color, 1 AS sort " +
                "UNION ALL SELECT 2, '生活', '#44607A', 2 " +
                "UNION ALL SELECT 3, '学习', '#B07B3E', 3 " +
                "UNION ALL SELECT 4, '健康', '#5B7B52', 4" +
                ") WHERE NOT EXISTS (SELECT 1 FROM categories)"
            )
        }.onFailure { Log.w(TAG, "seed categories failed: ${it.message}") }
    }

    /**
     * Returns -1 when the cursor has no row or the query throws. For example, a missing table
     * gives -1 rather than 0.
     */
    private fun countOf(db: SupportSQLiteDatabase, table: String): Long = runCatching {
        db.query("SELECT COUNT(*) FROM \"$table\"").use { c ->
            if (c.moveToFirst()) c.getLong(0) else -1L
        }
    }.onFailure { Log.w(TAG, "count $table failed: ${it.message}") }.getOrDefault(-1L)

    private fun ensureColumn(db: SupportSQLiteDatabase, patch: ColumnPatch) {
        val exists = runCatching {
            db.query("PRAGMA table_info(\"${patch.table}\")").use { c ->
                val idx = c.getColumnIndex("name")
                var found = false
                while (c.moveToNext()) {
                    // The match against the column name is exact and case-sensitive. If idx is
                    // negative, nothing ever matches.
                    if (idx >= 0 && c.getString(idx) == patch.column) { found = true; break }
                }
                found
            }
        }.onFailure { Log.w(TAG, "pragma ${patch.table}.${patch.column} failed: ${it.message}") }
            .getOrDefault(false)
        if (!exists) {
            runCatching { db.execSQL(patch.ddl) }
                .onFailure { Log.w(TAG, "alter ${patch.table}.${patch.column} ignored: ${it.message}") }
        }
    }

    private data class ColumnPatch(val table: String, val column: String, val ddl: String)

    /**
     * A failed index, for example one whose column is still absent, is logged and skipped. The
     * other indexes are still created.
     */
    private val INDEX_DDL = listOf(
        "CREATE INDEX IF NOT EXISTS idx_tasks_due ON tasks(due_at)",
        "CREATE INDEX IF NOT EXISTS idx_tasks_done ON tasks(done)",
        "CREATE INDEX IF NOT EXISTS idx_tasks_category ON tasks(category)",
        "CREATE INDEX IF NOT EXISTS idx_tasks_parent ON tasks(parent_id)",
        "CREATE INDEX IF NOT EXISTS idx_task_tags_tag ON task_tags(tag_id)",
        "CREATE INDEX IF NOT EXISTS idx_habit_logs_day ON habit_logs(day_start)",
        "CREATE INDEX IF NOT EXISTS idx_focus_start ON focus_sessions(start_at)",
        "CREATE INDEX IF NOT EXISTS idx_focus_task ON focus_sessions(task_id)",
        "CREATE INDEX IF NOT EXISTS idx_templates_sort ON templates(sort_order)",
        "CREATE INDEX IF NOT EXISTS idx_anniv_created ON anniversaries(created_at)",
        "CREATE INDEX IF NOT EXISTS idx_tasks_category_id ON tasks(category_id)",
        "CREATE INDEX IF NOT EXISTS idx_focus_started ON focus_sessions(started_at)"
    )

    /**
     * Every added column is NOT NULL with a DEFAULT, which SQLite needs for ADD COLUMN and which
     * fills existing rows. For example, older focus sessions read plan_minutes 25 and kind 'work'.
     */
    private val COLUMN_PATCHES = listOf(
        ColumnPatch("tasks", "parent_id", "ALTER TABLE tasks ADD COLUMN parent_id INTEGER NOT NULL DEFAULT 0"),
        ColumnPatch("tasks", "repeat_rule", "ALTER TABLE tasks ADD COLUMN repeat_rule TEXT NOT NULL DEFAULT ''"),
        ColumnPatch("tasks", "nag_minutes", "ALTER TABLE tasks ADD COLUMN nag_minutes INTEGER NOT NULL DEFAULT 0"),
        ColumnPatch("tasks", "nag_id2", "ALTER TABLE tasks ADD COLUMN nag_id2 INTEGER NOT NULL DEFAULT -1"),
        ColumnPatch("tasks", "nag_id3", "ALTER TABLE tasks ADD COLUMN nag_id3 INTEGER NOT NULL DEFAULT -1"),
        ColumnPatch("habits", "reminder_id", "ALTER TABLE habits ADD COLUMN reminder_id INTEGER NOT NULL DEFAULT -1"),
        ColumnPatch("focus_sessions", "plan_minutes", "ALTER TABLE focus_sessions ADD COLUMN plan_minutes INTEGER NOT NULL DEFAULT 25"),
        ColumnPatch("focus_sessions", "completed", "ALTER TABLE focus_sessions ADD COLUMN completed INTEGER NOT NULL DEFAULT 0"),
        ColumnPatch("focus_sessions", "reminder_id", "ALTER TABLE focus_sessions ADD COLUMN reminder_id INTEGER NOT NULL DEFAULT -1"),
        ColumnPatch("templates", "sort_order", "ALTER TABLE templates ADD COLUMN sort_order INTEGER NOT NULL DEFAULT 0"),
        ColumnPatch("templates", "created_at", "ALTER TABLE templates ADD COLUMN created_at INTEGER NOT NULL DEFAULT 0"),
        ColumnPatch("anniversaries", "created_at", "ALTER TABLE anniversaries ADD COLUMN created_at INTEGER NOT NULL DEFAULT 0"),
        ColumnPatch("anniversaries", "reminder_id", "ALTER TABLE anniversaries ADD COLUMN reminder_id INTEGER NOT NULL DEFAULT -1"),
        ColumnPatch("tasks", "category_id", "ALTER TABLE tasks ADD COLUMN category_id INTEGER NOT NULL DEFAULT 0"),
        ColumnPatch("tasks", "start_at", "ALTER TABLE tasks ADD COLUMN start_at INTEGER NOT NULL DEFAULT 0"),
        ColumnPatch("anniversaries", "calendar_type", "ALTER TABLE anniversaries ADD COLUMN calendar_type INTEGER NOT NULL DEFAULT 0"),
        ColumnPatch("anniversaries", "lunar_leap", "ALTER TABLE anniversaries ADD COLUMN lunar_leap INTEGER NOT NULL DEFAULT 0"),
        ColumnPatch("focus_sessions", "kind", "ALTER TABLE focus_sessions ADD COLUMN kind TEXT NOT NULL DEFAULT 'work'"),
        ColumnPatch("focus_sessions", "started_at", "ALTER TABLE focus_sessions ADD COLUMN started_at INTEGER NOT NULL DEFAULT 0"),
        ColumnPatch("focus_sessions", "ended_at", "ALTER TABLE focus_sessions ADD COLUMN ended_at INTEGER NOT NULL DEFAULT 0"),
        ColumnPatch("focus_sessions", "created_at", "ALTER TABLE focus_sessions ADD COLUMN created_at INTEGER NOT NULL DEFAULT 0")
    )

    private val TABLE_DDL = listOf(
        "CREATE TABLE IF NOT EXISTS categories (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL DEFAULT '', color TEXT NOT NULL DEFAULT '', sort INTEGER NOT NULL DEFAULT 0, created_at INTEGER NOT NULL DEFAULT 0)",
        "CREATE TABLE IF NOT EXISTS subscriptions (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL DEFAULT '', url TEXT NOT NULL DEFAULT '', color TEXT NOT NULL DEFAULT 'brand', last_sync_at INTEGER NOT NULL DEFAULT 0, etag TEXT NOT NULL DEFAULT '')",
        "CREATE TABLE IF NOT EXISTS review_logs (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, day INTEGER NOT NULL DEFAULT 0, note TEXT NOT NULL DEFAULT '', created_at INTEGER NOT NULL DEFAULT 0)"
    )

    private const val TAG = "[OrdoSchema]"
}
