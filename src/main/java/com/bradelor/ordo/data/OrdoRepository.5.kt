package com.bradelor.ordo.data

import android.util.Log
import androidx.room.withTransaction
import com.bradelor.ordo.core.dedupeTagNames
import com.bradelor.ordo.data.dao.TagDao
import com.bradelor.ordo.data.entity.TaskTagEntity
import com.bradelor.ordo.model.TaskTag

class OrdoRepository(
    private val db: OrdoDatabase,
    private val taskDao: TaskDao,
    private val subtaskDao: SubtaskDao,
    private val reviewDao: ReviewDao,
    private val tagDao: TagDao,
    private val taskIngestDao: TaskIngestDao
) {
    // -------------------------------------------------------------------------
    // Tags
    // -------------------------------------------------------------------------

    suspend fun loadAllTaskTagsRaw(): List<TaskTag> {
        // Any failure is logged and turned into an empty list, so callers cannot tell a failed
        // read from a task without tags.
        return try {
            // Only the ids are filled in; name and color are always blank here.
            tagDao.loadAllTaskTagsRaw().map { TaskTag(taskId = it.taskId, tagId = it.tagId, name = "", color = "") }
        } catch (e: Throwable) {
            Log.w("[OrdoRepository]", "db call failed: ${e.message}", e)
            emptyList()
        }
    }

    /**
     * Add a single (task → tag) link. Returns false for non-positive ids.
     */
    suspend fun addTaskTag(taskId: Long, tagId: Long, now: Long): Boolean {
        if (taskId <= 0 || tagId <= 0) return false
        return try {
            tagDao.insertLink(
                TaskTagEntity(
                    taskId = taskId,
                    tagId = tagId,
                    createdAt = now
                )
            )
            true
        } catch (e: Throwable) {
            Log.w("[OrdoRepository]", "db call failed: ${e.message}", e)
            false
        }
    }

    suspend fun loadTaskTags(taskIds: List<Long>): List<TaskTag> {
        return try {
            if (taskIds.isEmpty()) return emptyList()
            val tags = ArrayList<TaskTag>(taskIds.size)
            // Chunks of 200 keep each query's bound id list small; 450 ids become three calls of
            // 200, 200 and 50.
            taskIds.chunked(200).forEach { chunk ->
                tagDao.loadTaskTags(chunk).forEach {
                    tags.add(TaskTag(taskId = it.taskId, tagId = it.tagId, name = it.name, color = it.color))
                }
            }
            tags
        } catch (e: Throwable) {
            Log.w("[OrdoRepository]", "db call failed: ${e.message}", e)
            emptyList()
        }
    }

    suspend fun listTagNames(taskId: Long): List<String> {
        return try {
            tagDao.listTagNames(taskId)
        } catch (e: Throwable) {
            Log.w("[OrdoRepository]", "db call failed: ${e.message}", e)
            emptyList()
        }
    }

    /**
     * Replaces a task's tags with the deduplicated [names], creating tags
     * through [ensureTag] as needed. Names for which no tag is returned are
     * skipped.
     */
    suspend fun setTaskTags(taskId: Long, names: List<String>, now: Long): Boolean {
        if (taskId <= 0) return false
        return try {
            val deduped = dedupeTagNames(names)
            val tagIds = ArrayList<Long>(deduped.size)
            for (name in deduped) {
                val tag = ensureTag(name, now)
                if (tag != null) {
                    tagIds.add(tag.id)
                }
            }
            // Tag ids are resolved before the transaction opens, so only the clear and the
            // re-inserts run atomically; if either fails, the task's previous links stay as they
            // were.
            db.withTransaction {
                // Clearing first makes this a full replacement, so an empty or fully skipped name
                // list leaves the task with no tags.
                tagDao.clearLinksByIds(listOf(taskId))
                tagIds.forEach { tagId ->
                    tagDao.insertLink(
                        TaskTagEntity(
                            taskId = taskId,
                            tagId = tagId,
                            createdAt = now
                        )
                    )
                }
            }
            // True even when some names were skipped because no tag came back for them.
            true
        } catch (e: Throwable) {
            Log.w("[OrdoRepository]", "db call failed: ${e.message}", e)
            false
        }
    }

    /**
     * Runs [block] inside a Room transaction. Exceptions propagate to the
     * caller.
     */
    suspend fun <T> inTransaction(block: suspend () -> T): T = db.withTransaction { block() }

    /**
     * Delete all tag links for [taskIds], in chunks of 200 ids.
     */
    suspend fun clearTaskTags(taskIds: List<Long>): Boolean {
        return try {
            // Nothing to delete counts as success.
            if (taskIds.isEmpty()) return true
            taskIds.chunked(200).forEach { chunk ->
                tagDao.clearLinksByIds(chunk)
            }
            true
        } catch (e: Throwable) {
            Log.w("[OrdoRepository]", "db call failed: ${e.message}", e)
            false
        }
    }

}
