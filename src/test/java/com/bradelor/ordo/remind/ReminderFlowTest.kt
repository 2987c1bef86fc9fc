/*
 * Exercises reminder and nag planning against Robolectric's AlarmManager and NotificationManager
 * shadows. It follows a saved task through to its fired alarm's notification, then covers the
 * rules that pick or skip a trigger time, the nag slots and their removal, and re-planning after a
 * boot broadcast. alarmFor finds a scheduled alarm by its PendingIntent request code, taken from
 * ReminderIds, so each assertion looks at one task's slot. Tables are cleared before each test,
 * and save writes the generated row id back into the task that the schedulers receive.
 */
package com.bradelor.ordo.remind

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bradelor.ordo.MainActivity
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.data.OrdoDatabase
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.waitFor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(AndroidJUnit4::class)
class ReminderFlowTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so each use reads the shadow's current alarm list.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Before
    fun clearTables() = runBlocking(Dispatchers.IO) { OrdoDatabase.get(app).clearAllTables() }

    private fun save(task: Task): Task = runBlocking(Dispatchers.IO) {
        task.id = ServiceLocator.repo.insert(task)
        task
    }

    /**
     * Returns the first match or null; tests use null to assert that no alarm was set or that it
     * was cancelled.
     */
    private fun alarmFor(code: Int): ShadowAlarmManager.ScheduledAlarm? =
        alarms.scheduledAlarms.firstOrNull { shadowOf(it.operation).requestCode == code }

    @Test
    fun savedTaskReminderAlarmFiresIntoTitledNotification() {
        val now = System.currentTimeMillis()
        val task = save(Task(title = "交水电费", dueAt = now + 3 * 3_600_000L, remindMinutes = 30, createdAt = now, updatedAt = now))
        // The save path: sync the reminder, then store the id it got.
        val result = runBlocking { ReminderScheduler.syncTask(app, task, now) }
        // syncTask left the new id in task.reminderId; this line persists it, as the save path
        // does.
        runBlocking(Dispatchers.IO) { ServiceLocator.repo.setReminderId(task.id, task.reminderId) }
        assertTrue(result.ok)
        val alarm = alarmFor(ReminderIds.taskRequestCode(task.id))
        assertNotNull(alarm)
        // The trigger is remindMinutes before due: due in 3 h, less 30 min, is 2 h 30 min from
        // now.
        assertEquals(task.dueAt - 30 * 60_000L, alarm!!.triggerAtTime)

        alarms.fireAlarm(alarm)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor("reminder notification") { nm.allNotifications.isNotEmpty() }
        val n = nm.allNotifications.single()
        assertEquals("交水电费", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(Notify.CHANNEL_ID, n.channelId)
        // Tapping it opens MainActivity on the task.
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals(task.id, open.getLongExtra("taskId", 0L))
        // The fired alarm clears the stored reminder id.
        waitFor("reminder id cleared") { runBlocking(Dispatchers.IO) { ServiceLocator.repo.queryById(task.id)!!.reminderId } == -1 }
    }

    @Test
    fun triggerRules() {
        val tomorrow = Dates.addDays(Dates.startOfDay(System.currentTimeMillis()), 1)
        // All-day: 09:00 on the due day, less the remind minutes.
        val allDay = Task(id = 900_005, dueAt = tomorrow + 15 * 3_600_000L, isAllDay = true, remindMinutes = 30)
        // The due's 15:00 time of day is ignored: 09:00 less 30 minutes gives 08:30 on the due
        // day.
        assertEquals(Dates.dayAt(tomorrow, 8, 30), ReminderScheduler.resolveTriggerAt(allDay))
        // remindMinutes of -1 and a zero due each yield a trigger of 0.
        assertEquals(0L, ReminderScheduler.resolveTriggerAt(allDay.copy(remindMinutes = -1)))
        assertEquals(0L, ReminderScheduler.resolveTriggerAt(allDay.copy(dueAt = 0L)))
        // A done task or a trigger already past sets no alarm and leaves no reminder id.
        val now = System.currentTimeMillis()
        // These ids are not saved; the checks here need only the Task object and the alarm list.
        val done = Task(id = 900_006, dueAt = now + 3_600_000L, remindMinutes = 0, done = true, reminderId = 99)
        val r = runBlocking { ReminderScheduler.syncTask(app, done, now) }
        assertTrue(r.skipped)
        // syncTask cleared the reminder id on the object itself, from 99 to -1.
        assertEquals(-1, done.reminderId)
        // The trigger would be due less 5 min, which is 4 minutes before now, so it is skipped.
        val past = Task(id = 900_007, dueAt = now + 60_000L, remindMinutes = 5)
        assertTrue(runBlocking { ReminderScheduler.syncTask(app, past, now) }.skipped)
        assertEquals(null, alarmFor(ReminderIds.taskRequestCode(900_006)))
        assertEquals(null, alarmFor(ReminderIds.taskRequestCode(900_007)))
    }

    @Test
    fun nagSlotsFollowTheReminderAndStopClearsThem() {
        val now = System.currentTimeMillis()
        val task = save(Task(title = "交报告", dueAt = now + 3 * 3_600_000L, remindMinutes = 30, nagMinutes = 10, createdAt = now, updatedAt = now))
        val r = runBlocking { NagScheduler.syncTask(app, ServiceLocator.repo, task, now) }
        // Two nag slots are published, numbered 2 and 3.
        assertEquals(2, r.published)
        // The reminder time is due less 30 min. Slot 2 fires 10 min after it and slot 3 fires 20
        // min after it.
        val base = task.dueAt - 30 * 60_000L
        assertEquals(base + 10 * 60_000L, alarmFor(ReminderIds.nagRequestCode(task.id, 2))!!.triggerAtTime)
        assertEquals(base + 20 * 60_000L, alarmFor(ReminderIds.nagRequestCode(task.id, 3))!!.triggerAtTime)
        val stored = runBlocking(Dispatchers.IO) { ServiceLocator.repo.queryById(task.id)!! }
        // The ids reported in the result are also stored on the row.
        assertEquals(listOf(r.id2, r.id3), listOf(stored.nagId2, stored.nagId3))

        // stop cancels the slot alarms and writes -1 back to the stored nag ids.
        assertTrue(runBlocking { NagScheduler.stop(app, ServiceLocator.repo, task) })
        assertEquals(null, alarmFor(ReminderIds.nagRequestCode(task.id, 2)))
        assertEquals(-1, runBlocking(Dispatchers.IO) { ServiceLocator.repo.queryById(task.id)!!.nagId2 })
    }

    @Test
    fun bootCompletedReplansTaskAlarms() {
        val now = System.currentTimeMillis()
        // Due tomorrow evening: beyond the 12 h start-up heal, inside the boot re-plan window.
        val due = Dates.dayAt(Dates.addDays(Dates.startOfDay(now), 1), 20, 0)
        val task = save(Task(title = "体检", dueAt = due, remindMinutes = 60, createdAt = now, updatedAt = now))
        val code = ReminderIds.taskRequestCode(task.id)
        // No alarm exists yet, since save alone plans nothing; any alarm found later comes from
        // the boot broadcast.
        assertEquals(null, alarmFor(code))

        // setPackage keeps delivery within this app.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        waitFor("re-planned alarm") { alarmFor(code) != null }
        // A reminder 60 min before a 20:00 due fires at 19:00 tomorrow.
        assertEquals(due - 3_600_000L, alarmFor(code)!!.triggerAtTime)
        // The daily sweep stays planned at the next 00:05.
        assertNotNull(alarmFor(ReminderIds.SWEEP_ID))
        assertEquals(ReminderSweep.nextSweepAt(now), alarmFor(ReminderIds.SWEEP_ID)!!.triggerAtTime)
    }
}
