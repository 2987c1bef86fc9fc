/*
 * Tests FocusRepository and TemplateRepository against a reset database under a bare Application.
 * FocusRepository keeps a singleton in its static instance field, so setUp clears that field by
 * reflection before each test, letting get build a fresh one over the reset database. Focus
 * sessions are checked for storage, plan limits, totals and range queries; templates are saved
 * from a task tree and instantiated back into tasks, subtasks and tags.
 */
package com.bradelor.ordo.data

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bradelor.ordo.core.FocusRecord
import com.bradelor.ordo.core.FocusTotals
import com.bradelor.ordo.model.createEmptyTask
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class FocusTemplateTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var repo: OrdoRepository

    @Before
    fun setUp() {
        resetOrdoDatabase(context)
        FocusRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        repo = OrdoRepository(OrdoDatabase.get(context))
    }

    @Test
    fun focusSessionsAreStoredAndTotalled() = runBlocking {
        val focus = FocusRepository.get(context)
        val now = System.currentTimeMillis()
        // insert returns the new row id, used as the session's task id.
        val taskId = repo.insert(createEmptyTask(now).apply { title = "读书" })
        val start = now - 30 * 60_000L
        val rec = FocusRecord(taskId = taskId, startAt = start, endAt = start + 25 * 60_000L, minutes = 25, planMinutes = 25, completed = true)
        assertTrue(focus.insertSession(rec) > 0)
        // A session with more minutes than planned is refused with -1 and not stored.
        assertEquals(-1L, focus.insertSession(rec.copy(minutes = 30))) // more than planned
        assertTrue(focus.existsSession(taskId, start))
        assertEquals(FocusTotals(1, 25), focus.taskTotals(taskId))
        // Only the first insert succeeded, so the single stored record gets id 1.
        assertEquals(listOf(rec.copy(id = 1)), focus.queryRange(start, now + 1))
        assertEquals("读书", focus.taskTitle(taskId))
    }

    @Test
    fun templateSavesATaskTreeAndInstantiatesIt() = runBlocking {
        val templates = TemplateRepository(repo)
        val now = System.currentTimeMillis()
        val root = repo.insert(createEmptyTask(now).apply { title = "出差准备"; note = "带电脑"; priority = 1 })
        repo.setTaskTags(root, listOf("出差"), now)
        repo.insert(createEmptyTask(now).apply { title = "订酒店"; parentId = root })
        val saved = templates.createFromTask(root, "出差", now)
        assertTrue(saved.ok)
        // root + 1 is the subtask inserted next, and a task with a parent cannot be saved as a
        // template.
        assertEquals("not-root", templates.createFromTask(root + 1, "子任务", now).status)

        val gen = templates.instantiate(saved.id, now)
        // A count of 2 is the root copy plus its one subtask.
        assertEquals(true to 2, gen.ok to gen.count)
        val copy = repo.queryById(gen.taskId)!!
        // Priority is compared as a string so all three fields fit one list.
        assertEquals(listOf("出差准备", "带电脑", "1"), listOf(copy.title, copy.note, copy.priority.toString()))
        assertEquals(listOf("订酒店"), repo.queryChildren(copy.id).map { it.title })
        assertEquals(listOf("出差"), repo.listTagNames(copy.id))
    }
}
