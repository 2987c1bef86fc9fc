/*
 * Sends each notification action straight to NextTaskReceiver and checks its effect on the stored
 * task. Complete marks the task done, tomorrow moves it to an all-day due tomorrow, and a
 * broadcast without a task id changes nothing. Tables are cleared before each test, and every task
 * is due one hour after the test instance's now. The ignored-broadcast test checks that this due
 * stays as it was.
 */
package com.bradelor.ordo.remind

import android.app.Application
import android.os.Looper
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bradelor.ordo.NextTaskReceiver
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.Reschedule
import com.bradelor.ordo.data.OrdoDatabase
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.waitFor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class NextTaskReceiverTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val now = System.currentTimeMillis()

    @Before
    fun clearTables() = runBlocking(Dispatchers.IO) { OrdoDatabase.get(app).clearAllTables() }

    private fun newTask(title: String): Long = runBlocking(Dispatchers.IO) {
        ServiceLocator.repo.insert(Task(title = title, dueAt = now + 3_600_000L, createdAt = now, updatedAt = now))
    }

    private fun stored(id: Long): Task = runBlocking(Dispatchers.IO) { ServiceLocator.repo.queryById(id)!! }

    private fun send(action: String, taskId: Long?) {
        // An explicit component, so only this receiver gets the broadcast.
        val intent = Intent(action).setClass(app, NextTaskReceiver::class.java)
        if (taskId != null) intent.putExtra(NextTaskNotify.EXTRA_TASK_ID, taskId)
        app.sendBroadcast(intent)
        // Idling the main looper delivers the broadcast. The receiver's database work can finish
        // later, so the tests check the stored task through waitFor.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun completeActionMarksTaskDone() {
        val id = newTask("回邮件")
        send(NextTaskNotify.ACTION_COMPLETE, id)
        waitFor("task done") { stored(id).done }
    }

    @Test
    fun tomorrowActionMovesTaskToTomorrow() {
        val id = newTask("买菜")
        send(NextTaskNotify.ACTION_TOMORROW, id)
        // Compared with Reschedule.tomorrow at check time, the same helper that defines the
        // expected target.
        waitFor("task moved") { stored(id).dueAt == Reschedule.tomorrow(System.currentTimeMillis()) }
        assertTrue(stored(id).isAllDay)
        assertFalse(stored(id).done)
    }

    @Test
    fun broadcastWithoutTaskIdIsIgnored() {
        val id = newTask("读书")
        send(NextTaskNotify.ACTION_COMPLETE, null)
        // A later broadcast with the id still works, so the first one had its chance to run.
        val other = newTask("跑步")
        send(NextTaskNotify.ACTION_COMPLETE, other)
        waitFor("other task done") { stored(other).done }
        assertFalse(stored(id).done)
        // The due is still one hour past the test's now, so the broadcast without an id did not
        // reschedule the task either.
        assertEquals(now + 3_600_000L, stored(id).dueAt)
    }
}
