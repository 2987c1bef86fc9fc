/*
 * Builds a version-1 database file by hand at the path OrdoDatabase opens, then calls
 * OrdoDatabase.get so the migrations run on it, and reads the rows back through OrdoRepository.
 * The raw SQLiteDatabase is closed by use before the same file is opened again, and
 * resetOrdoDatabase runs first so the test starts without a database. The checks cover a table
 * filled by the upgrade, a backfilled column and rows carried over from three tables.
 */
package com.bradelor.ordo.data

import android.app.Application
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class) // the data layer alone, without OrdoApp's start-up
class OrdoMigrationTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** The version-1 tables: today's columns less those the migrations add. */
    private val v1 = listOf(
        "CREATE TABLE tasks (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, title TEXT NOT NULL, note TEXT NOT NULL, due_at INTEGER NOT NULL, is_all_day INTEGER NOT NULL, remind_minutes INTEGER NOT NULL, priority INTEGER NOT NULL, category TEXT NOT NULL, done INTEGER NOT NULL, done_at INTEGER NOT NULL, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, reminder_id INTEGER NOT NULL, parent_id INTEGER NOT NULL, repeat_rule TEXT NOT NULL, nag_minutes INTEGER NOT NULL, nag_id2 INTEGER NOT NULL, nag_id3 INTEGER NOT NULL)",
        "CREATE TABLE tags (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL, name_key TEXT NOT NULL, color TEXT NOT NULL, created_at INTEGER NOT NULL)",
        "CREATE TABLE task_tags (task_id INTEGER NOT NULL, tag_id INTEGER NOT NULL, created_at INTEGER NOT NULL, PRIMARY KEY(task_id, tag_id))",
        "CREATE TABLE habits (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL, target_freq TEXT NOT NULL, color TEXT NOT NULL, remind_minutes INTEGER NOT NULL, archived INTEGER NOT NULL, created_at INTEGER NOT NULL, reminder_id INTEGER NOT NULL)",
        "CREATE TABLE habit_logs (habit_id INTEGER NOT NULL, day_start INTEGER NOT NULL, done_at INTEGER NOT NULL, PRIMARY KEY(habit_id, day_start))",
        "CREATE TABLE focus_sessions (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, task_id INTEGER NOT NULL, start_at INTEGER NOT NULL, end_at INTEGER NOT NULL, minutes INTEGER NOT NULL, plan_minutes INTEGER NOT NULL, completed INTEGER NOT NULL, reminder_id INTEGER NOT NULL)",
        "CREATE TABLE templates (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL, payload TEXT NOT NULL, sort_order INTEGER NOT NULL, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL)",
        "CREATE TABLE anniversaries (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, title TEXT NOT NULL, target_date INTEGER NOT NULL, yearly INTEGER NOT NULL, remind_days_before INTEGER NOT NULL, created_at INTEGER NOT NULL, reminder_id INTEGER NOT NULL)",
        "INSERT INTO tasks VALUES (1, '旧任务', '', 1700000000000, 0, -1, 2, 'study', 0, 0, 1, 1, -1, 0, '', 0, -1, -1)",
        "INSERT INTO focus_sessions VALUES (1, 1, 1700000000000, 1700001500000, 25, 25, 1, -1)",
        "INSERT INTO anniversaries VALUES (1, '生日', 1700000000000, 1, 3, 5, -1)",
    )

    @Test
    fun version1DatabaseUpgradesAndKeepsItsRows() = runBlocking {
        resetOrdoDatabase(context)
        // The parent folder is created first because openOrCreateDatabase does not create missing
        // directories.
        val file = context.getDatabasePath(OrdoDatabase.DB_NAME).apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            v1.forEach(old::execSQL)
            // Setting the SQLite user version to 1 makes the open treat the file as version 1 and
            // migrate from there.
            old.version = 1
        }
        val repo = OrdoRepository(OrdoDatabase.get(context))
        // These four categories exist only after the upgrade, since the version-1 schema has no
        // categories table.
        assertEquals(listOf("工作", "生活", "学习", "健康"), repo.listCategories().map { it.name })
        // The backfill maps the legacy category name to its default category id.
        val task = repo.queryById(1)!!
        assertEquals("旧任务" to 3L, task.title to task.categoryId)
        // A one-millisecond range covering only the session's end instant finds it, and its
        // start_at reads back as startedAt.
        assertEquals(listOf(1700000000000L), repo.queryFocusRange(1700001500000, 1700001500001).map { it.startedAt })
        assertEquals("生日", repo.getAnniversary(1)!!.title)
        // The opened file now reports version 5, the version the upgrade reached.
        assertEquals(5, OrdoDatabase.get(context).openHelper.readableDatabase.version)
    }
}
