package com.bradelor.ordo.data

import android.util.Log
import androidx.room.withTransaction
import com.bradelor.ordo.core.isTagSearch
import com.bradelor.ordo.core.normalizeTagName
import com.bradelor.ordo.core.searchPatterns
import com.bradelor.ordo.core.tagSearchName
import com.bradelor.ordo.data.dao.CategoryDao
import com.bradelor.ordo.data.dao.TagDao
import com.bradelor.ordo.data.dao.TaskDao
import com.bradelor.ordo.data.entity.CategoryEntity
import com.bradelor.ordo.data.entity.toTask
import com.bradelor.ordo.data.entity.toTaskCategory
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.model.TaskCategory
import com.bradelor.ordo.model.isDuplicateCategoryName
import com.bradelor.ordo.model.isValidCategoryName
import com.bradelor.ordo.model.normalizeCategoryName
import com.bradelor.ordo.model.paletteColorFor
import com.bradelor.ordo.model.sortTasks

class OrdoRepository(
    private val db: OrdoDatabase,
    private val taskDao: TaskDao,
    private val tagDao: TagDao,
    private val categoryDao: CategoryDao,
) {

    // ---------- tags ----------
    /**
     * Copies the tag associations of [srcTaskId] onto [dstTaskId].
     * Returns false for invalid or identical ids and on any database failure.
     */
    suspend fun copyTaskTags(srcTaskId: Long, dstTaskId: Long, now: Long): Boolean = try {
        // Non-positive or equal ids return false without touching the database.
        if (srcTaskId <= 0L || dstTaskId <= 0L || srcTaskId == dstTaskId) {
            false
        } else {
            // The source tags are read before the transaction. All adds run in one Room
            // transaction, so a failure partway rolls them back and the destination keeps its old
            // tags.
            val tagIds = loadTaskTags(listOf(srcTaskId)).map { it.tagId }
            db.withTransaction {
                for (tagId in tagIds) tagDao.addTagToTask(dstTaskId, tagId, now)
            }
            true
        }
    } catch (e: Throwable) {
        // Every failure, including non-database throwables, becomes false, so callers cannot tell
        // it apart from rejected ids.
        Log.w("[OrdoRepository]", "db call failed: ${e.message}", e)
        false
    }

    // ---------- search ----------
    suspend fun queryByTagName(name: String): List<Task> = try {
        val key = normalizeTagName(name)
        // A name that normalizes to empty returns no tasks without a query.
        if (key.isEmpty()) {
            emptyList()
        } else {
            tagDao.queryTasksByTagKey(key).map { it.toTask() }.sortTasks()
        }
    } catch (e: Throwable) {
        Log.w("[OrdoRepository]", "db call failed: ${e.message}", e)
        emptyList()
    }

    suspend fun searchTasksByKeywords(rawInput: String): List<Task> = try {
        val patterns = searchPatterns(rawInput)
        if (!patterns.hasKeyword) {
            emptyList()
        } else {
            taskDao.queryByKeywords(patterns.first, patterns.second, patterns.third).map { it.toTask() }.sortTasks()
        }
    } catch (e: Throwable) {
        Log.w("[OrdoRepository]", "db call failed: ${e.message}", e)
        emptyList()
    }

    suspend fun searchTasks(rawInput: String): List<Task> {
        return if (rawInput.isTagSearch()) {
            queryByTagName(tagSearchName(rawInput))
        } else {
            searchTasksByKeywords(rawInput)
        }
    }

    suspend fun sweepOrphanTags(): Int = try {
        tagDao.sweepOrphanTags()
    } catch (e: Throwable) {
        Log.w("[OrdoRepository]", "db call failed: ${e.message}", e)
        0
    }

    // ---------- categories ----------
    suspend fun listCategories(): List<TaskCategory> = try {
        categoryDao.listCategories().map { it.toTaskCategory() }
    } catch (e: Throwable) {
        Log.w("[OrdoRepository]", "db call failed: ${e.message}", e)
        emptyList()
    }

    suspend fun createCategory(rawName: String, now: Long): TaskCategory? = try {
        if (!rawName.isValidCategoryName()) {
            null
        } else {
            val name = rawName.normalizeCategoryName()
            val existing = categoryDao.listCategories().map { it.toTaskCategory() }
            // The duplicate check uses the normalized name, so names that differ only before
            // normalization are rejected.
            if (existing.isDuplicateCategoryName(name)) {
                null
            } else {
                // The colour follows the current category count and the order goes after the
                // highest one. With 3 categories and a max sort of 7, the new one gets
                // paletteColorFor(3) and sortOrder 8.
                val color = paletteColorFor(existing.size)
                val sortOrder = categoryDao.maxSort() + 1
                val entity = CategoryEntity(name = name, color = color, sortOrder = sortOrder, createdAt = now)
                val id = categoryDao.insertCategory(entity)
                // An insert id of 0 or below counts as failure and yields null.
                if (id <= 0L) null else entity.copy(id = id).toTaskCategory()
            }
        }
    } catch (e: Throwable) {
        Log.w("[OrdoRepository]", "db call failed: ${e.message}", e)
        null
    }

}
