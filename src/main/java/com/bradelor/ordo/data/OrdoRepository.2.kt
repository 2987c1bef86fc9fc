package com.bradelor.ordo.data

import android.content.Context
import android.util.Log
import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.data.entity.toTask
import com.bradelor.ordo.model.ChildStat
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.model.sortTasks

class OrdoRepository private constructor(context: Context) {
    /**
     * Keeping the application context avoids holding on to a shorter-lived one passed in.
     */
    private val context = context.applicationContext

    private val db = OrdoDatabase.getInstance(context)
    private val taskDao = db.taskDao()
    suspend fun queryByRange(startMs: Long, endMs: Long): List<Task> {
        // Every query here logs any exception from the DAO or the mapping and returns an empty
        // list, so callers cannot tell a failure from no matching rows.
        return runCatching {
            // Ties on dueAt are broken by id, so tasks with equal due times keep a fixed order
            // between loads.
            taskDao.queryRange(startMs, endMs)
                .map { it.toTask() }
                .sortedWith(compareBy({ it.dueAt }, { it.id }))
        }.onFailure { Log.w(TAG, "db call failed: ${it.message}", it) }.getOrDefault(emptyList())
    }


    suspend fun queryByDone(done: Boolean): List<Task> {
        return runCatching {
            // The DAO takes the flag as 1 or 0.
            taskDao.queryByDone(if (done) 1 else 0).map { it.toTask() }.sortTasks()
        }.onFailure { Log.w(TAG, "db call failed: ${it.message}", it) }.getOrDefault(emptyList())
    }

    suspend fun queryByCategoryId(categoryId: Long): List<Task> {
        return runCatching {
            taskDao.queryByCategoryId(categoryId).map { it.toTask() }.sortTasks()
        }.onFailure { Log.w(TAG, "db call failed: ${it.message}", it) }.getOrDefault(emptyList())
    }

    /** Tasks the DAO reports as overdue relative to the start of the day of [now]. */
    suspend fun queryOverdue(now: Long): List<Task> {
        return runCatching {
            // Truncating to the start of the day makes every now within one day give the same
            // result.
            taskDao.queryOverdue(Dates.startOfDay(now)).map { it.toTask() }.sortTasks()
        }.onFailure { Log.w(TAG, "db call failed: ${it.message}", it) }.getOrDefault(emptyList())
    }

    suspend fun queryNoDate(): List<Task> {
        return runCatching {
            taskDao.queryNoDate().map { it.toTask() }.sortTasks()
        }.onFailure { Log.w(TAG, "db call failed: ${it.message}", it) }.getOrDefault(emptyList())
    }

    suspend fun queryBlocksByStart(startMs: Long, endMs: Long): List<Task> {
        return runCatching {
            taskDao.queryBlocksByStart(startMs, endMs)
                .map { it.toTask() }
                .sortedWith(compareBy({ it.startAt }, { it.id }))
        }.onFailure { Log.w(TAG, "db call failed: ${it.message}", it) }.getOrDefault(emptyList())
    }


    suspend fun queryChildren(parentId: Long): List<Task> {
        return runCatching {
            // Children keep the DAO's order; unlike the other queries, no sort is applied.
            taskDao.queryChildren(parentId).map { it.toTask() }
        }.onFailure { Log.w(TAG, "db call failed: ${it.message}", it) }.getOrDefault(emptyList())
    }

    suspend fun queryChildStats(): List<ChildStat> {
        return runCatching {
            taskDao.queryChildStats().map { ChildStat(it.parentId, it.total, it.done) }
        }.onFailure { Log.w(TAG, "db call failed: ${it.message}", it) }.getOrDefault(emptyList())
    }


    companion object {
        private const val TAG = "[OrdoRepository]"

    }
}
