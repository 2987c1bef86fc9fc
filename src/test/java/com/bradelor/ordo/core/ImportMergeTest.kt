/*
 * Runs Importer.importJson against RepoImportStore over a freshly reset database, building each
 * input with toJson and buildState as a real backup would be made. One test checks the merge rule
 * by updatedAt and that rejected files leave rows untouched; the other two wrap the store by
 * delegation, overriding only upsertFull or cancelReminder, to force write failures and watch what
 * the importer does around them.
 */
package com.bradelor.ordo.core

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bradelor.ordo.data.OrdoDatabase
import com.bradelor.ordo.data.OrdoRepository
import com.bradelor.ordo.data.resetOrdoDatabase
import com.bradelor.ordo.model.Task
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** JSON import through the store the app uses (RepoImportStore over the real database). */
@RunWith(AndroidJUnit4::class)
class ImportMergeTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var repo: OrdoRepository
    private val now = System.currentTimeMillis()

    @Before fun setUp() {
        // Resetting before each test means queryAllForExport sees only this test's rows.
        resetOrdoDatabase(context)
        repo = OrdoRepository(OrdoDatabase.get(context))
    }

    /**
     * Builds a backup holding the given tasks and no tags or task tags.
     */
    private fun backup(vararg tasks: Task) = toJson(buildState(tasks.toList(), emptyList(), emptyList(), now, "0.31.1"))

    @Test fun newestUpdatedAtWinsAndBadFilesChangeNothing() = runBlocking {
        val store = RepoImportStore(repo)
        assertEquals("ok", Importer.importJson(store, backup(Task(id = 5, title = "旧", createdAt = 1, updatedAt = 10)), now, "0.31.1").status)
        // An older copy does not overwrite; a newer one does.
        Importer.importJson(store, backup(Task(id = 5, title = "更旧", createdAt = 1, updatedAt = 5)), now, "0.31.1")
        // single() also shows the id-5 row was kept in place, not duplicated.
        assertEquals("旧", repo.queryAllForExport().single().title)
        Importer.importJson(store, backup(Task(id = 5, title = "新", createdAt = 1, updatedAt = 20)), now, "0.31.1")
        assertEquals("新", repo.queryAllForExport().single().title)

        // A task holding only an id fails as E6 with the bad-format status.
        val bad = Importer.importJson(store, "{\"format\":\"ordo-backup\",\"version\":1,\"tasks\":[{\"id\":1}],\"tags\":[],\"taskTags\":[]}", now, "0.31.1")
        assertEquals("E6" to "bad-format", bad.errorCode to bad.status)
        assertEquals("E1", Importer.importJson(store, "nope", now, "0.31.1").errorCode)
        // After both rejected imports the only row is still the newest accepted one.
        assertEquals(listOf("新"), repo.queryAllForExport().map { it.title })
    }

    @Test fun aFailedOverwriteKeepsTheLocalReminder() = runBlocking {
        // The local task holds reminder id 7, which an overwrite would normally cancel.
        repo.upsertFull(Task(id = 5, title = "旧", reminderId = 7, createdAt = 1, updatedAt = 1))
        val cancelled = mutableListOf<Int>()
        val failing = object : ImportStore by RepoImportStore(repo) {
            override suspend fun upsertFull(task: Task): Boolean = false
            override suspend fun cancelReminder(reminderId: Int) { cancelled += reminderId }
        }
        Importer.importJson(failing, backup(Task(id = 5, title = "新", createdAt = 1, updatedAt = 20)), now, "0.31.1")
        // Because the write failed, reminder 7 is never cancelled and the local task keeps its
        // alarm.
        assertEquals(emptyList<Int>(), cancelled)
    }

    @Test fun failedWritesOverFivePercentRollBack() = runBlocking {
        val real = RepoImportStore(repo)
        // Every tenth write fails: 10% > 5%, so the import rolls back to the snapshot.
        val failing = object : ImportStore by real {
            override suspend fun upsertFull(task: Task): Boolean = if (task.id % 10 == 0L) false else real.upsertFull(task)
        }
        Importer.importJson(real, backup(Task(id = 1, title = "原有", createdAt = 1, updatedAt = 1)), now, "0.31.1")
        val many = (2L..41L).map { Task(id = it, title = "t$it", createdAt = 1, updatedAt = 1) }.toTypedArray()
        // Ids 2 to 41 give 40 tasks; ids 10, 20, 30 and 40 fail, 4 of 40.
        val result = Importer.importJson(failing, backup(*many), now, "0.31.1")
        assertEquals("failed-rolled-back", result.status)
        // The earlier row is restored and none of the 36 successful writes remain.
        assertEquals(listOf("原有"), repo.queryAllForExport().map { it.title })
    }
}
