package com.bradelor.ordo.data

import android.util.Log
import com.bradelor.ordo.data.dao.CategoryDao
import com.bradelor.ordo.data.dao.TaskDao
import com.bradelor.ordo.data.entity.TaskEntity
import com.bradelor.ordo.data.entity.toEntity
import com.bradelor.ordo.data.entity.toTask
import com.bradelor.ordo.data.entity.toTaskCategory
import com.bradelor.ordo.model.CategoryCount
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.model.sortTasks

class OrdoRepository(
    private val taskDao: TaskDao,
    private val categoryDao: CategoryDao
) {

    /** Keyword fuzzy-match, sorted. */
    suspend fun queryByKeyword(keyword: String): List<Task> = try {
        // Wrapping the keyword in % lets it match anywhere in the text.
        sortTasks(taskDao.queryByKeyword("%$keyword%").map(TaskEntity::toTask))
    } catch (e: Throwable) {
        Log.w("[OrdoRepository]", "db call failed: ${e.message}", e)
        emptyList()
    }

    /** Done tasks between [startMs] and [endMs]. */
    suspend fun queryDoneTasksBetween(startMs: Long, endMs: Long): List<Task> =
        try {
            taskDao.queryDoneTasksBetween(startMs, endMs).map { it.toTask() }
        } catch (e: Throwable) {
            Log.w("[OrdoRepository]", "db call failed: ${e.message}", e)
            emptyList()
        }

    /** Values the DAO reports for done tasks between [startMs] and [endMs]. */
    suspend fun queryDoneBetween(startMs: Long, endMs: Long): List<Long> =
        try {
            taskDao.queryDoneBetween(startMs, endMs)
        } catch (e: Throwable) {
            Log.w("[OrdoRepository]", "db call failed: ${e.message}", e)
            emptyList()
        }

    /** Every task, for export. Unsorted. */
    suspend fun queryAllForExport(): List<Task> = try {
        taskDao.queryAllForExport().map(TaskEntity::toTask)
    } catch (e: Throwable) {
        Log.w("[OrdoRepository]", "db call failed: ${e.message}", e)
        emptyList()
    }

    /**
     * Insert a task with its own id, or replace the row holding that id.
     *
     * `false` on a non-positive id, and `false` on failure too.
     */
    suspend fun upsertFull(task: Task): Boolean = try {
        // A non-positive id is rejected before any DAO call.
        if (task.id <= 0L) {
            false
        } else {
            // Only a positive DAO result counts as success.
            taskDao.upsertFull(task.toEntity()) > 0L
        }
    } catch (e: Throwable) {
        Log.w("[OrdoRepository]", "db call failed: ${e.message}", e)
        false
    }

    /**
     * Remove specific tasks by id, in chunks of 200.
     *
     * Returns true only if every chunk succeeded; a failed chunk is logged and the rest
     * are still tried.
     */
    suspend fun deleteTasksByIds(ids: List<Long>): Boolean = try {
        // An empty list succeeds without touching the DAO.
        if (ids.isEmpty()) {
            true
        } else {
            var allOk = true
            // Ids are deleted in chunks of 200, so 450 ids become three calls of 200, 200 and 50.
            for (chunk in ids.chunked(200)) {
                // Each chunk has its own catch, so one failed chunk does not stop the rest from
                // being tried.
                try {
                    taskDao.deleteByIds(chunk)
                } catch (e: Throwable) {
                    Log.w("[OrdoRepository]", "deleteByIds chunk failed: ${e.message}")
                    allOk = false
                }
            }
            allOk
        }
    } catch (e: Throwable) {
        Log.w("[OrdoRepository]", "db call failed: ${e.message}", e)
        false
    }

    /** Alias of deleteTasksByIds, with the same semantics. */
    suspend fun deleteByIds(ids: List<Long>): Boolean = deleteTasksByIds(ids)

    /**
     * Per-category total/done counts, plus an uncategorized entry (id 0) when it holds tasks.
     */
    suspend fun countByCategory(): List<CategoryCount> = try {
        val counts = taskDao.countByCategoryId()
        // Both maps are keyed by category id. If an id repeats, its last row wins.
        val total = HashMap<Long, Long>(counts.size).apply {
            counts.forEach { put(it.categoryId, it.total) }
        }
        val done = HashMap<Long, Long>(counts.size).apply {
            counts.forEach { put(it.categoryId, it.done) }
        }
        val categories = categoryDao.listCategories().map { it.toTaskCategory() }
        // The extra slot leaves room for the uncategorized entry. A category with no counted tasks
        // gets 0 total and 0 done.
        val out = categories.mapTo(ArrayList<CategoryCount>(categories.size + 1)) { c ->
            CategoryCount(c.id, c.name, c.color, total[c.id] ?: 0L, done[c.id] ?: 0L)
        }
        (total[0L] ?: 0L).takeIf { it > 0L }?.let {
            out += CategoryCount(
                0L,
                "未分类",
                "",
                it,
                done[0L] ?: 0L
            )
        }
        out
    } catch (e: Throwable) {
        Log.w("[OrdoRepository]", "db call failed: ${e.message}", e)
        emptyList()
    }
}
