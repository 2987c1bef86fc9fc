package com.bradelor.ordo.data

import android.util.Log
import com.bradelor.ordo.data.entity.toEntity
import com.bradelor.ordo.data.entity.toTask
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.model.TaskCounts
import com.bradelor.ordo.model.sortTasks

/**
 * Repository over [OrdoDatabase]. A failed database call is logged and answered
 * with a default value instead of being rethrown.
 */
class OrdoRepository(private val db: OrdoDatabase) {

    private val taskDao = db.taskDao()
    private val tagDao = db.tagDao()
    private val categoryDao = db.categoryDao()
    private val habitDao = db.habitDao()
    private val focusDao = db.focusDao()
    private val templateDao = db.templateDao()
    private val anniversaryDao = db.anniversaryDao()
    private val subscriptionDao = db.subscriptionDao()
    private val reviewDao = db.reviewLogDao()

    /**
     * Answers -1 on failure, so check for a negative result before using it as an id.
     */
    suspend fun insert(task: Task): Long = runCatching { taskDao.insert(task.toEntity()) }
        .onFailure { Log.w(TAG, "db call failed: ${it.message}", it) }
        .getOrDefault(-1L)

    // Succeeds only when exactly one row was affected
    suspend fun update(task: Task): Boolean {
        // A non-positive id is turned down without any database call.
        if (task.id <= 0L) return false
        return runCatching { taskDao.update(task.toEntity()) == 1 }
            .onFailure { Log.w(TAG, "db call failed: ${it.message}", it) }
            .getOrDefault(false)
    }

    /**
     * Returns false for a missing id as well as for a failed call.
     */
    suspend fun delete(id: Long): Boolean =
        runCatching { taskDao.deleteById(id) == 1 }
            .onFailure { Log.w(TAG, "db call failed: ${it.message}", it) }
            .getOrDefault(false)

    suspend fun setDone(id: Long, done: Boolean, now: Long): Boolean = runCatching {
        // Done is stored as 1 or 0. Undoing a task resets its completion time to 0, so only done
        // tasks carry a timestamp.
        taskDao.setDone(id, if (done) 1 else 0, if (done) now else 0L) == 1
    }.onFailure { Log.w(TAG, "db call failed: ${it.message}", it) }
        .getOrDefault(false)

    suspend fun setReminderId(id: Long, reminderId: Int): Boolean =
        runCatching { taskDao.setReminderId(id, reminderId) == 1 }
            .onFailure { Log.w(TAG, "db call failed: ${it.message}", it) }
            .getOrDefault(false)

    suspend fun updateTitle(id: Long, title: String, updatedAt: Long): Boolean {
        if (id <= 0L) return false
        return runCatching { taskDao.updateTitle(id, title, updatedAt) == 1 }
            .onFailure { Log.w(TAG, "db call failed: ${it.message}", it) }
            .getOrDefault(false)
    }

    suspend fun setNag(id: Long, minutes: Int, nagLevel: Int, nagMax: Int): Boolean =
        runCatching { taskDao.setNag(id, minutes, nagLevel, nagMax) == 1 }
            .onFailure { Log.w(TAG, "db call failed: ${it.message}", it) }
            .getOrDefault(false)

    /**
     * Only top-level tasks are read. A failure yields an empty list, the same as having no tasks.
     */
    suspend fun queryAll(): List<Task> = runCatching {
        val tasks = taskDao.queryTopLevel().map { it.toTask() }
        // results are sorted in the app, not by the query
        sortTasks(tasks)
    }.onFailure { Log.w(TAG, "db call failed: ${it.message}", it) }
        .getOrDefault(emptyList())

    /**
     * Null means either no such row or a failed call; callers cannot tell the two apart.
     */
    suspend fun queryById(id: Long): Task? =
        runCatching { taskDao.queryById(id)?.toTask() }
            .onFailure { Log.w(TAG, "db call failed: ${it.message}", it) }
            .getOrNull()

    private companion object {
        const val DELETE_CHUNK = 200
        const val TAG = "[OrdoRepository]"
        const val TAG_COLOR_DEFAULT = "brand"
        val EMPTY_COUNTS = TaskCounts(0L, 0L, 0L, 0L, 0L)
    }
}
