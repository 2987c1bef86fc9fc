/*
 * Checks three process-wide stores under Robolectric. They are the onboarding flag with settings
 * persistence, the once-a-day auto backup, and the change event that a task write raises. Two
 * tests first clear private static state by reflection. Those singletons outlive a test in this
 * JVM and would otherwise keep the previous test's directory or started flag.
 */
package com.bradelor.ordo.data

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bradelor.ordo.model.createEmptyTask
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.io.File

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class StoresTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun settingsAndOnboardingFlagSurviveANewInstance() {
        assertFalse(OnboardingState.isDone(context))
        OnboardingState.markDone(context)
        assertTrue(OnboardingState.isDone(context))
        val first = OrdoSettings.get(context)
        // todayShowOverdue defaults to true. The Triple below also expects todayShowUpcoming to
        // stay at its default of true.
        assertTrue(first.state.value.todayShowOverdue)
        first.setTodayShowOverdue(false)
        first.homeTilesCollapsed = true
        val again = OrdoSettings.get(context).state.value
        assertEquals(Triple(false, true, true), Triple(again.todayShowOverdue, again.todayShowUpcoming, again.homeTilesCollapsed))
    }

    @Test
    fun autoBackupWritesOneSnapshotADay() = runBlocking {
        resetOrdoDatabase(context)
        // Clears the cached backup directory so install resolves it again inside this test's files
        // dir.
        AutoBackupStore::class.java.getDeclaredField("dir").apply { isAccessible = true }.set(null, null)
        AutoBackupStore.install(context)
        val repo = OrdoRepository(OrdoDatabase.get(context))
        val now = System.currentTimeMillis()
        repo.insert(createEmptyTask(now).apply { title = "备份我" })
        assertEquals(1, AutoBackupStore.runIfNeeded(repo, now).count)
        // A second run a minute later on the same day still reports one, and the directory read
        // below must hold a single file.
        assertEquals(1, AutoBackupStore.runIfNeeded(repo, now + 60_000).count)
        val text = File(AutoBackupStore.backupDir(), AutoBackupStore.backupDir()!!.list()!!.single()).readText()
        assertTrue(text.contains("备份我"))
    }

    @Test
    fun aTaskWriteRingsTheDataChangeBell() = runBlocking {
        resetOrdoDatabase(context)
        // Resets the started guard so start subscribes again, this time against the database reset
        // just above.
        DataChangeWatcher::class.java.getDeclaredField("started").apply { isAccessible = true }.set(null, false)
        DataChangeWatcher.start(context)
        // UNDISPATCHED runs the block until first() suspends, so the collector is already
        // listening when the insert happens. withTimeout fails the test if no event arrives within
        // 5 s.
        val rang = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(5_000) { DataChangeWatcher.events.first() } }
        OrdoRepository(OrdoDatabase.get(context)).insert(createEmptyTask(System.currentTimeMillis()))
        rang.await()
    }
}
