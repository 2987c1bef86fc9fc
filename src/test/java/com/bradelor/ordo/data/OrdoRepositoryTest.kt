/*
 * Drives OrdoRepository through one task's life on a fresh Robolectric database: the seeded
 * categories, an insert with tags and a subtask, each query shape, rescheduling and deletion.
 * setUp drops the cached database instance before each test so that OrdoDatabase.get opens this
 * test's own file. That is why the four seeded categories are the only rows at the start. The
 * steps depend on each other, because later assertions read rows that earlier inserts made.
 */
package com.bradelor.ordo.data

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.core.Reschedule
import com.bradelor.ordo.model.createEmptyTask
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class) // the data layer alone, without OrdoApp's start-up
class OrdoRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var repo: OrdoRepository

    @Before
    fun setUp() {
        // Must run before OrdoDatabase.get, or the instance opened for an earlier test's files dir
        // would be reused.
        resetOrdoDatabase(context)
        repo = OrdoRepository(OrdoDatabase.get(context))
    }

    @Test
    fun taskWithTagsAndSubtaskIsListedRescheduledAndDeleted() = runBlocking {
        val now = System.currentTimeMillis()
        val day = Dates.startOfDay(now)
        // One hour in milliseconds, used to place each due at a fixed hour after local midnight.
        val hour = 3_600_000L
        // A new database file is seeded with the four default categories.
        val cats = repo.listCategories()
        assertEquals(listOf("工作", "生活", "学习", "健康"), cats.map { it.name })

        val pid = repo.insert(createEmptyTask(now).apply {
            // categoryId points at the second seeded category, which queryByCategoryId must find
            // below.
            title = "写周报"; note = "季度总结"; dueAt = day + 10 * hour; category = "life"; categoryId = cats[1].id
        })
        // The repeated name and the leading # are folded together: later assertions see exactly
        // two tags, 工作 and 周报.
        assertTrue(repo.setTaskTags(pid, listOf("工作", "#周报", "工作"), now))
        val cid = repo.insert(createEmptyTask(now).apply { title = "收集数据"; parentId = pid; dueAt = day + 9 * hour })
        val other = repo.insert(createEmptyTask(now).apply { title = "买菜"; dueAt = day + Dates.DAY_MS + hour })

        // The child at 09:00 comes before its parent at 10:00, so results are ordered by due. The
        // third task falls at 01:00 the next day, past the end of the range.
        assertEquals(listOf(cid, pid), repo.queryByRange(day, day + Dates.DAY_MS).map { it.id })
        assertEquals(listOf(pid), repo.searchTasks("季度").map { it.id })
        // Space-separated words match on any one term: 季度 hits the parent's note and 买菜 hits the
        // third task's title.
        assertEquals(listOf(pid, other), repo.searchTasks("季度 买菜").map { it.id })
        assertEquals(listOf(pid), repo.searchTasks("#周报").map { it.id })
        assertEquals(listOf(pid), repo.queryByCategoryId(cats[1].id).map { it.id })
        assertEquals(setOf("工作", "周报"), repo.listTagNames(pid).toSet())
        assertEquals(listOf(cid), repo.queryChildren(pid).map { it.id })
        // The subtask is absent here, so queryAll lists only top-level tasks.
        assertEquals(listOf(pid, other), repo.queryAll().map { it.id })

        // Rescheduling rewrites the row in place; its tags stay.
        assertTrue(repo.upsertFull(Reschedule.apply(repo.queryById(pid)!!, day + 2 * Dates.DAY_MS + hour, now)))
        // Moved to 01:00 two days on, the parent now falls only in that day's range.
        assertEquals(listOf(pid), repo.queryByRange(day + 2 * Dates.DAY_MS, day + 3 * Dates.DAY_MS).map { it.id })
        assertEquals(2, repo.loadTaskTags(listOf(pid)).size)

        // Deleting the parent with its children, as the editor does, leaves no rows or links.
        repo.queryChildren(pid).forEach { repo.delete(it.id) }
        assertTrue(repo.delete(pid))
        assertTrue(repo.clearTaskTags(listOf(cid, pid)))
        assertNull(repo.queryById(cid))
        assertNull(repo.queryById(pid))
        // Both tags lost their last link through clearTaskTags, so the sweep removes exactly two.
        assertEquals(2, repo.sweepOrphanTags())
        assertEquals(listOf(other), repo.queryAll().map { it.id })
    }
}
