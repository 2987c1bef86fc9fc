/*
 * Tests HabitRepository alone on a reset database: daily check-ins feed the today summary's done
 * flag and streak, and deleting a habit removes its logs with it. Each log is keyed by a day start
 * from Dates, so repeat check-ins on one day collapse to one log.
 */
package com.bradelor.ordo.data

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.model.Habit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class) // the data layer alone, without OrdoApp's start-up
class HabitRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun setUp() = resetOrdoDatabase(context)

    @Test
    fun logsMakeAStreakAndGoWithTheirHabit() = runBlocking {
        val repo = HabitRepository(OrdoDatabase.get(context))
        val now = System.currentTimeMillis()
        val today = Dates.startOfDay(now)
        val id = repo.createHabit(Habit(name = "跑步", freq = "d", createdAt = now))
        // Checks in today, yesterday and the day before.
        for (n in 0L..2L) assertTrue(repo.setLog(id, Dates.addDays(today, -n), true, now))
        assertTrue(repo.setLog(id, today, true, now)) // a second check-in on the same day is kept once
        // The window from seven days back to tomorrow's start holds exactly those three days.
        assertEquals(3, repo.queryLogDays(id, Dates.addDays(today, -7), Dates.addDays(today, 1)).size)
        var item = repo.todaySummary(now).single()
        assertEquals(true to 3, item.done to item.streak)

        // Undoing today leaves the two earlier days counting.
        assertTrue(repo.setLog(id, today, false, now))
        item = repo.todaySummary(now).single()
        assertEquals(false to 2, item.done to item.streak)

        assertTrue(repo.deleteHabit(id))
        // The range from 0 to tomorrow covers every log this test wrote.
        assertEquals(emptyList<Any>(), repo.queryLogs(0L, Dates.addDays(today, 1)))
    }
}
