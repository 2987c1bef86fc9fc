/*
 * Completes a repeating daily task through complete() and checks both sides of the toggle. The
 * first call closes the task and creates the next instance with the same rule and tags. The second
 * call reopens the task without adding another instance.
 */
package com.bradelor.ordo.data

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.core.complete
import com.bradelor.ordo.model.createEmptyTask
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class TaskCompleteTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun completingADailyTaskRollsItToTheNextDay() = runBlocking {
        resetOrdoDatabase(context)
        val repo = OrdoRepository(OrdoDatabase.get(context))
        val now = System.currentTimeMillis()
        // 23:00 today, so the next instance is expected at 23:00 tomorrow.
        val due = Dates.startOfDay(now) + 23 * 3_600_000L
        val id = repo.insert(createEmptyTask(now).apply { title = "晨跑"; dueAt = due; repeatRule = "d:1::0" })
        repo.setTaskTags(id, listOf("运动"), now)

        val r = complete(repo, id, now)
        assertTrue(r.ok && r.done)
        assertTrue(repo.queryById(id)!!.done)
        val next = repo.queryById(r.newTaskId)!!
        assertEquals(listOf(Dates.addDays(due, 1), Dates.addDays(due, 1)), listOf(r.nextDueAt, next.dueAt))
        assertEquals(false to "d:1::0", next.done to next.repeatRule)
        assertEquals(listOf("运动"), repo.listTagNames(next.id))

        // Undoing reopens the task and makes no further instance.
        val undo = complete(repo, id, now)
        assertEquals(false to 0L, undo.done to undo.newTaskId)
        // The reopened original plus the instance from the first call make two open tasks, not
        // three.
        assertEquals(2, repo.queryAll().count { !it.done })
    }
}
