package com.bradelor.ordo.data

import android.util.Log
import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.core.displayTagName
import com.bradelor.ordo.core.isValidTagName
import com.bradelor.ordo.core.normalizeTagName
import com.bradelor.ordo.data.dao.TagDao
import com.bradelor.ordo.data.dao.TaskDao
import com.bradelor.ordo.data.entity.TagEntity
import com.bradelor.ordo.data.entity.toTag
import com.bradelor.ordo.model.Tag
import com.bradelor.ordo.model.TaskCounts
import com.bradelor.ordo.model.TaskTag

class OrdoRepository(
    private val taskDao: TaskDao,
    private val tagDao: TagDao,
) {
    companion object {
        // Returned by countSummary when a query fails.
        private val EMPTY_COUNTS = TaskCounts(0, 0, 0, 0, 0)
    }

    // --- Summary ---

    // Runs the five count queries in turn; any failure yields EMPTY_COUNTS.
    suspend fun countSummary(now: Long): TaskCounts = try {
        // Computed once so the overdue and today queries share the same day boundary.
        val todayStart = Dates.startOfDay(now)
        val total = taskDao.countTotal()
        val done = taskDao.countDone()
        val overdue = taskDao.countOverdue(todayStart)
        val today = taskDao.countToday(todayStart, Dates.endOfDay(now))
        TaskCounts(
            total,
            done,
            overdue,
            today,
            taskDao.countNoDate(),
        )
    } catch (e: Throwable) { Log.w("[OrdoRepository]", "db call failed: ${e.message}", e); EMPTY_COUNTS }

    // --- Tags ---

    suspend fun countTags(): Long = try { tagDao.countTags() } catch (e: Throwable) { Log.w("[OrdoRepository]", "db call failed: ${e.message}", e); 0L }

    suspend fun listTags(): List<Tag> = try {
        tagDao.listTags().map { it.toTag() }
    } catch (e: Throwable) { Log.w("[OrdoRepository]", "db call failed: ${e.message}", e); emptyList() }

    // Returns the tag for the normalized name, inserting it when missing.
    // Null when the name is invalid, the 200-tag limit is reached or a query fails.
    // A failed insert falls back to a second lookup by key.
    suspend fun ensureTag(name: String, now: Long): Tag? = try {
        val display = name.displayTagName()
        // Validity is checked on the display form; the key is derived only from names that pass.
        if (!display.isValidTagName()) null else {
            val key = display.normalizeTagName()
            val existing = tagDao.findByKey(key)
            if (existing != null) existing.toTag() else {
                // Counts all tags, so the limit applies across every name.
                if (tagDao.countTags() >= 200) {
                    // Logs only the name length, not the name itself.
                    Log.w("[OrdoRepository]", "tag skipped due to limit: nameLen=${display.length}")
                    null
                } else {
                    // Any insert error becomes -1, so the key lookup below still runs instead of
                    // the outer catch returning null; a row stored under the same key in the
                    // meantime is still returned.
                    val inserted = try {
                        tagDao.insertTag(
                            TagEntity(name = display, normalizedKey = key, colorKey = "brand", createdAt = now),
                        )
                    } catch (_: Throwable) { -1L }
                    // Builds the Tag from the values just written rather than reading the row
                    // back.
                    if (inserted > 0) Tag(inserted, display, key, "brand", now)
                    else tagDao.findByKey(key)?.toTag()
                }
            }
        }
    } catch (e: Throwable) { Log.w("[OrdoRepository]", "db call failed: ${e.message}", e); null }

    // Maps each task/tag row to a TaskTag.
    suspend fun loadAllTaskTags(): List<TaskTag> = try {
        tagDao.loadAllTaskTags().map {
            TaskTag(it.taskId, it.tagId, it.name, it.color)
        }
    } catch (e: Throwable) { Log.w("[OrdoRepository]", "db call failed: ${e.message}", e); emptyList() }
}
