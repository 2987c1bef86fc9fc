/*
 * Wraps the Room DAOs for tasks, tags, categories, habits, focus sessions, templates,
 * anniversaries, subscriptions and review logs behind suspend calls that catch any Throwable, log
 * a warning and return a fallback. The fallbacks are -1L for inserts, false for writes, an empty
 * list or null for reads, and 0 for counts. Rows are mapped to model types (toTask, toTag,
 * toTaskCategory), and task lists are ordered in the app by sortTasks or by explicit comparators.
 * Tag names pass through ensureTag, which setTaskTags calls for each deduplicated name before it
 * rewrites the links. Multi-step writes run inside db.withTransaction, so a thrown error rolls
 * back every step of that write.
 */
package com.bradelor.ordo.data

import android.util.Log
import androidx.room.withTransaction
import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.core.TAG_ID_CHUNK
import com.bradelor.ordo.core.TAG_MAX_TOTAL
import com.bradelor.ordo.core.dedupeTagNames
import com.bradelor.ordo.core.displayTagName
import com.bradelor.ordo.core.isTagSearch
import com.bradelor.ordo.core.isValidTagName
import com.bradelor.ordo.core.normalizeTagName
import com.bradelor.ordo.core.searchPatterns
import com.bradelor.ordo.core.tagSearchName
import com.bradelor.ordo.data.dao.AnniversaryDao
import com.bradelor.ordo.data.dao.CategoryDao
import com.bradelor.ordo.data.dao.FocusDao
import com.bradelor.ordo.data.dao.FocusTotalsRow
import com.bradelor.ordo.data.dao.HabitDao
import com.bradelor.ordo.data.dao.ReviewDao
import com.bradelor.ordo.data.dao.SubscriptionDao
import com.bradelor.ordo.data.dao.TagDao
import com.bradelor.ordo.data.dao.TaskDao
import com.bradelor.ordo.data.dao.TemplateDao
import com.bradelor.ordo.data.entity.AnniversaryEntity
import com.bradelor.ordo.data.entity.CategoryEntity
import com.bradelor.ordo.data.entity.FocusSessionEntity
import com.bradelor.ordo.data.entity.HabitEntity
import com.bradelor.ordo.data.entity.HabitLogEntity
import com.bradelor.ordo.data.entity.ReviewLogEntity
import com.bradelor.ordo.data.entity.SubscriptionEntity
import com.bradelor.ordo.data.entity.TagEntity
import com.bradelor.ordo.data.entity.TaskEntity
import com.bradelor.ordo.data.entity.TaskTagEntity
import com.bradelor.ordo.data.entity.TemplateEntity
import com.bradelor.ordo.data.entity.toEntity
import com.bradelor.ordo.data.entity.toTag
import com.bradelor.ordo.data.entity.toTask
import com.bradelor.ordo.data.entity.toTaskCategory
import com.bradelor.ordo.model.CATEGORY_NONE_ID
import com.bradelor.ordo.model.CATEGORY_NONE_NAME
import com.bradelor.ordo.model.CategoryCount
import com.bradelor.ordo.model.ChildStat
import com.bradelor.ordo.model.Tag
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.model.TaskCategory
import com.bradelor.ordo.model.TaskCounts
import com.bradelor.ordo.model.TaskTag
import com.bradelor.ordo.model.isDuplicateCategoryName
import com.bradelor.ordo.model.isValidCategoryName
import com.bradelor.ordo.model.normalizeCategoryName
import com.bradelor.ordo.model.paletteColorFor
import com.bradelor.ordo.model.sortTasks

/**
 * Repository over [OrdoDatabase]. A failed database call is logged and answered
 * with a default value instead of being rethrown.
 */
class OrdoRepository(private val db: OrdoDatabase) {

    /**
     * Each DAO is taken once from the same database, so calls through different DAOs can share one
     * withTransaction block.
     */
    private val taskDao = db.taskDao()
    internal val tagDao = db.tagDao()
    private val categoryDao = db.categoryDao()
    private val habitDao = db.habitDao()
    private val focusDao = db.focusDao()
    private val templateDao = db.templateDao()
    private val anniversaryDao = db.anniversaryDao()
    private val subscriptionDao = db.subscriptionDao()
    private val reviewDao = db.reviewLogDao()

    /**
     * Returns the row id from the DAO, or -1L when the call throws, so a non-positive result means
     * no id was obtained.
     */
    suspend fun insert(task: Task): Long = runCatching { taskDao.insert(task.toEntity()) }
        .onFailure { Log.w(TAG, "db call failed: ${it.message}", it) }
        .getOrDefault(-1L)

    // Succeeds only when exactly one row was affected
    suspend fun update(task: Task): Boolean {
        // A task with id 0 or below is rejected without a query; for example, a fresh Task with id
        // 0 gives false.
        if (task.id <= 0L) return false
        return runCatching { taskDao.update(task.toEntity()) == 1 }
            .onFailure { Log.w(TAG, "db call failed: ${it.message}", it) }
            .getOrDefault(false)
    }

    /**
     * True only when exactly one row was removed; an unknown id deletes 0 rows and gives false.
     */
    suspend fun delete(id: Long): Boolean =
        runCatching { taskDao.deleteById(id) == 1 }
            .onFailure { Log.w(TAG, "db call failed: ${it.message}", it) }
            .getOrDefault(false)

    /**
     * The done flag is stored as 1 or 0. The timestamp argument is now when marking done and 0L
     * when clearing, so undoing a task also resets its completion time.
     */
    suspend fun setDone(id: Long, done: Boolean, now: Long): Boolean = runCatching {
        taskDao.setDone(id, if (done) 1 else 0, if (done) now else 0L) == 1
    }.onFailure { Log.w(TAG, "db call failed: ${it.message}", it) }
        .getOrDefault(false)

    /**
     * True only when exactly one row took the new reminder id.
     */
    suspend fun setReminderId(id: Long, reminderId: Int): Boolean =
        runCatching { taskDao.setReminderId(id, reminderId) == 1 }
            .onFailure { Log.w(TAG, "db call failed: ${it.message}", it) }
            .getOrDefault(false)

    suspend fun updateTitle(id: Long, title: String, updatedAt: Long): Boolean {
        // Non-positive ids return false without reaching the database.
        if (id <= 0L) return false
        return runCatching { taskDao.updateTitle(id, title, updatedAt) == 1 }
            .onFailure { Log.w(TAG, "db call failed: ${it.message}", it) }
            .getOrDefault(false)
    }

    /**
     * Both extra notification ids and the interval are written in one DAO call; true only when
     * exactly one row changed.
     */
    suspend fun setNag(id: Long, minutes: Int, nagId2: Int, nagId3: Int): Boolean =
        runCatching { taskDao.setNag(id, minutes, nagId2, nagId3) == 1 }
            .onFailure { Log.w(TAG, "db call failed: ${it.message}", it) }
            .getOrDefault(false)

    /**
     * Reads the rows from the DAO's top-level query and leaves their order to sortTasks.
     */
    suspend fun queryAll(): List<Task> = runCatching {
        val tasks = taskDao.queryTopLevel().map { it.toTask() }
        // results are sorted in the app, not by the query
        sortTasks(tasks)
    }.onFailure { Log.w(TAG, "db call failed: ${it.message}", it) }
        .getOrDefault(emptyList())

    /**
     * Null both when no row has this id and when the call throws.
     */
    suspend fun queryById(id: Long): Task? =
        runCatching { taskDao.queryById(id)?.toTask() }
            .onFailure { Log.w(TAG, "db call failed: ${it.message}", it) }
            .getOrNull()


    /**
     * Ties on dueAt are broken by id. For example, two tasks due at the same instant with ids 7
     * and 3 come out 3 then 7.
     */
    suspend fun queryByRange(startMs: Long, endMs: Long): List<Task> {
        return runCatching {
            taskDao.queryRange(startMs, endMs)
                .map { it.toTask() }
                .sortedWith(compareBy({ it.dueAt }, { it.id }))
        }.onFailure { Log.w(TAG, "db call failed: ${it.message}", it) }.getOrDefault(emptyList())
    }


    /**
     * The flag is passed to the DAO as 1 or 0.
     */
    suspend fun queryByDone(done: Boolean): List<Task> {
        return runCatching {
            sortTasks(taskDao.queryByDone(if (done) 1 else 0).map { it.toTask() })
        }.onFailure { Log.w(TAG, "db call failed: ${it.message}", it) }.getOrDefault(emptyList())
    }

    /**
     * Rows come from the DAO by category id and are ordered by sortTasks.
     */
    suspend fun queryByCategoryId(categoryId: Long): List<Task> {
        return runCatching {
            sortTasks(taskDao.queryByCategoryId(categoryId).map { it.toTask() })
        }.onFailure { Log.w(TAG, "db call failed: ${it.message}", it) }.getOrDefault(emptyList())
    }

    /** Tasks the DAO reports as overdue relative to the start of the day of [now]. */
    suspend fun queryOverdue(now: Long): List<Task> {
        return runCatching {
            // Passing startOfDay(now) instead of now gives the same cutoff for every call made
            // during one day.
            sortTasks(taskDao.queryOverdue(Dates.startOfDay(now)).map { it.toTask() })
        }.onFailure { Log.w(TAG, "db call failed: ${it.message}", it) }.getOrDefault(emptyList())
    }

    suspend fun queryNoDate(): List<Task> {
        return runCatching {
            sortTasks(taskDao.queryNoDate().map { it.toTask() })
        }.onFailure { Log.w(TAG, "db call failed: ${it.message}", it) }.getOrDefault(emptyList())
    }

    /**
     * Ordered by startAt, then by id, so blocks that start at the same moment keep a fixed order.
     */
    suspend fun queryBlocksByStart(startMs: Long, endMs: Long): List<Task> {
        return runCatching {
            taskDao.queryBlocksByStart(startMs, endMs)
                .map { it.toTask() }
                .sortedWith(compareBy({ it.startAt }, { it.id }))
        }.onFailure { Log.w(TAG, "db call failed: ${it.message}", it) }.getOrDefault(emptyList())
    }


    /**
     * Children are returned in DAO order, with no sortTasks pass.
     */
    suspend fun queryChildren(parentId: Long): List<Task> {
        return runCatching {
            taskDao.queryChildren(parentId).map { it.toTask() }
        }.onFailure { Log.w(TAG, "db call failed: ${it.message}", it) }.getOrDefault(emptyList())
    }

    /**
     * Each DAO row becomes a ChildStat of parent id, child total and done count.
     */
    suspend fun queryChildStats(): List<ChildStat> {
        return runCatching {
            taskDao.queryChildStats().map { ChildStat(it.parentId, it.total, it.done) }
        }.onFailure { Log.w(TAG, "db call failed: ${it.message}", it) }.getOrDefault(emptyList())
    }




    /** Keyword fuzzy-match, sorted. */
    suspend fun queryByKeyword(keyword: String): List<Task> = try {
        // The keyword is wrapped in % on both sides for a contains match; "milk" becomes "%milk%".
        sortTasks(taskDao.queryByKeyword("%$keyword%").map(TaskEntity::toTask))
    } catch (e: Throwable) {
        Log.w("[OrdoRepository]", "db call failed: ${e.message}", e)
        emptyList()
    }

    /** Done tasks between [startMs] and [endMs]. */
    suspend fun queryDoneTasksBetween(startMs: Long, endMs: Long): List<Task> =
        try {
            // Returned in DAO order, unsorted.
            taskDao.queryDoneTasksBetween(startMs, endMs).map { it.toTask() }
        } catch (e: Throwable) {
            Log.w("[OrdoRepository]", "db call failed: ${e.message}", e)
            emptyList()
        }

    /** Values the DAO reports for done tasks between [startMs] and [endMs]. */
    suspend fun queryDoneBetween(startMs: Long, endMs: Long): List<Long> =
        try {
            // The Long values are passed through unchanged from the DAO.
            taskDao.queryDoneBetween(startMs, endMs)
        } catch (e: Throwable) {
            Log.w("[OrdoRepository]", "db call failed: ${e.message}", e)
            emptyList()
        }

    /** Every task, for export. Unsorted. */
    suspend fun queryAllForExport(): List<Task> = try {
        // Every row is mapped to a Task; an empty table gives an empty list.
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
        // Ids of 0 or below are refused, because this call keeps the task's own id rather than
        // letting the database assign one.
        if (task.id <= 0L) {
            false
        } else {
            // Success is a positive result from the DAO's upsert.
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
        // An empty list succeeds at once without a query.
        if (ids.isEmpty()) {
            true
        } else {
            var allOk = true
            // Chunks of DELETE_CHUNK keep each statement's bound id list short; 450 ids run as
            // 200, 200 and 50.
            for (chunk in ids.chunked(DELETE_CHUNK)) {
                try {
                    // Chunks are not wrapped in a transaction, so chunks deleted before a failing
                    // one stay deleted.
                    taskDao.deleteByIds(chunk)
                } catch (e: Throwable) {
                    // Only the message is logged here; the loop goes on with the next chunk and
                    // the final result becomes false.
                    Log.w("[OrdoRepository]", "deleteByIds chunk failed: ${e.message}")
                    allOk = false
                }
            }
            allOk
        }
    } catch (e: Throwable) {
        // Reached only by a throw outside the per-chunk catch.
        Log.w("[OrdoRepository]", "db call failed: ${e.message}", e)
        false
    }

    /** Alias of deleteTasksByIds, with the same semantics. */
    suspend fun deleteByIds(ids: List<Long>): Boolean = deleteTasksByIds(ids)

    /**
     * Per-category total/done counts, plus an uncategorized entry (id 0) when it holds tasks.
     */
    suspend fun countByCategory(): List<CategoryCount> = try {
        // One row per category id with total and done; uncategorized tasks are looked up under
        // CATEGORY_NONE_ID.
        val counts = taskDao.countByCategoryId()
        // Totals and done counts are split into two maps so each category can be looked up by id
        // in constant time.
        val total = HashMap<Long, Long>(counts.size).apply {
            counts.forEach { put(it.categoryId, it.total) }
        }
        val done = HashMap<Long, Long>(counts.size).apply {
            counts.forEach { put(it.categoryId, it.done) }
        }
        // Categories come from the category table, so a category with no tasks still appears, with
        // 0 and 0.
        val categories = categoryDao.listCategories().map { it.toTaskCategory() }
        // Capacity leaves room for the uncategorized entry. Counts for ids missing from the
        // category list are dropped, except CATEGORY_NONE_ID.
        val out = categories.mapTo(ArrayList<CategoryCount>(categories.size + 1)) { c ->
            CategoryCount(c.id, c.name, c.color, total[c.id] ?: 0L, done[c.id] ?: 0L)
        }
        (total[CATEGORY_NONE_ID] ?: 0L).takeIf { it > 0L }?.let {
            // The uncategorized entry is appended last and only when its total is above 0. For
            // example, 3 uncategorized tasks with 1 done give (CATEGORY_NONE_ID,
            // CATEGORY_NONE_NAME, "", 3, 1), while 0 such tasks add nothing.
            out += CategoryCount(
                CATEGORY_NONE_ID,
                CATEGORY_NONE_NAME,
                "",
                it,
                done[CATEGORY_NONE_ID] ?: 0L
            )
        }
        out
    } catch (e: Throwable) {
        Log.w("[OrdoRepository]", "db call failed: ${e.message}", e)
        emptyList()
    }


    // --- Summary ---

    // Runs the five count queries in turn; any failure yields EMPTY_COUNTS.
    suspend fun countSummary(now: Long): TaskCounts = try {
        // One start-of-day value feeds both the overdue and today queries, so both use the same
        // day boundary.
        val todayStart = Dates.startOfDay(now)
        val total = taskDao.countTotal()
        val done = taskDao.countDone()
        val overdue = taskDao.countOverdue(todayStart)
        val today = taskDao.countToday(todayStart, Dates.endOfDay(now))
        // Argument order is total, done, overdue, today, then no-date, matching EMPTY_COUNTS.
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

    /**
     * Each tag row is mapped through toTag, in DAO order.
     */
    suspend fun listTags(): List<Tag> = try {
        tagDao.listTags().map { it.toTag() }
    } catch (e: Throwable) { Log.w("[OrdoRepository]", "db call failed: ${e.message}", e); emptyList() }

    // Returns the tag for the normalized name, inserting it when missing.
    // Null when the name is invalid, the 200-tag limit is reached or a query fails.
    // A failed insert falls back to a second lookup by key.
    suspend fun ensureTag(name: String, now: Long): Tag? = try {
        // Validity is checked on the display form, and lookup uses the normalized key, so names
        // that normalize alike resolve to one tag.
        val display = displayTagName(name)
        if (!isValidTagName(display)) null else {
            val key = normalizeTagName(display)
            val existing = tagDao.findByKey(key)
            if (existing != null) existing.toTag() else {
                // The limit applies only when a new row is needed; an existing tag is returned
                // even when the table is full.
                if (tagDao.countTags() >= TAG_MAX_TOTAL) {
                    // Only the name length is logged, not the name itself.
                    Log.w("[OrdoRepository]", "tag skipped due to limit: nameLen=${display.length}")
                    null
                } else {
                    // An insert that throws is turned into -1 here, so the key lookup below still
                    // runs instead of the outer catch.
                    val inserted = try {
                        tagDao.insertTag(
                            TagEntity(name = display, nameKey = key, color = "brand", createdAt = now),
                        )
                    } catch (_: Throwable) { -1L }
                    // On a positive id, the Tag is built from local values without reading the row
                    // back. Otherwise the key is looked up again, which returns a row that already
                    // holds the key or null.
                    if (inserted > 0) Tag(inserted, display, key, "brand", now)
                    else tagDao.findByKey(key)?.toTag()
                }
            }
        }
    } catch (e: Throwable) { Log.w("[OrdoRepository]", "db call failed: ${e.message}", e); null }

    // Maps each task/tag row to a TaskTag.
    suspend fun loadAllTaskTags(): List<TaskTag> = try {
        // Each joined row carries the task id, tag id, tag name and color.
        tagDao.loadAllTaskTags().map {
            TaskTag(it.taskId, it.tagId, it.name, it.color)
        }
    } catch (e: Throwable) { Log.w("[OrdoRepository]", "db call failed: ${e.message}", e); emptyList() }

    // -------------------------------------------------------------------------
    // Tags
    // -------------------------------------------------------------------------

    suspend fun loadAllTaskTagsRaw(): List<TaskTag> {
        return try {
            // Only the two ids are filled; name and color are set to empty strings.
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
        // Non-positive task or tag ids return false without a query.
        if (taskId <= 0 || tagId <= 0) return false
        return try {
            tagDao.insertLink(
                TaskTagEntity(
                    taskId = taskId,
                    tagId = tagId,
                    createdAt = now
                )
            )
            // True means insertLink did not throw; the returned value is not checked.
            true
        } catch (e: Throwable) {
            Log.w("[OrdoRepository]", "db call failed: ${e.message}", e)
            false
        }
    }

    suspend fun loadTaskTags(taskIds: List<Long>): List<TaskTag> {
        return try {
            // Returning here leaves the whole function with an empty list, and no query runs.
            if (taskIds.isEmpty()) return emptyList()
            // The capacity is only a first guess; a task with several tags grows the list past it.
            val tags = ArrayList<TaskTag>(taskIds.size)
            // Ids are queried TAG_ID_CHUNK at a time, and results are appended in chunk order.
            taskIds.chunked(TAG_ID_CHUNK).forEach { chunk ->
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
            // Names come straight from the DAO for one task id.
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
        // A non-positive task id returns false before any tag is created.
        if (taskId <= 0) return false
        return try {
            // Duplicates are removed first, so each remaining name costs one ensureTag call and
            // one link.
            val deduped = dedupeTagNames(names)
            val tagIds = ArrayList<Long>(deduped.size)
            for (name in deduped) {
                // ensureTag runs outside the transaction and catches its own errors. Tags it
                // creates stay even if the link rewrite fails, and a name that gives null is
                // skipped.
                val tag = ensureTag(name, now)
                if (tag != null) {
                    tagIds.add(tag.id)
                }
            }
            // Clearing and re-inserting share one transaction. A failed insert restores the old
            // links, and the method returns false.
            db.withTransaction {
                // An empty names list still clears every link and returns true.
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
        // An empty list returns true before any query.
        return try {
            if (taskIds.isEmpty()) return true
            // Chunks are not in one transaction, so a failure leaves earlier chunks cleared and
            // returns false.
            taskIds.chunked(DELETE_CHUNK).forEach { chunk ->
                tagDao.clearLinksByIds(chunk)
            }
            true
        } catch (e: Throwable) {
            Log.w("[OrdoRepository]", "db call failed: ${e.message}", e)
            false
        }
    }



    // ---------- tags ----------
    /**
     * Copies the tag associations of [srcTaskId] onto [dstTaskId].
     * Returns false for invalid or identical ids and on any database failure.
     */
    suspend fun copyTaskTags(srcTaskId: Long, dstTaskId: Long, now: Long): Boolean = try {
        // Non-positive ids, or copying a task onto itself, return false without a query.
        if (srcTaskId <= 0L || dstTaskId <= 0L || srcTaskId == dstTaskId) {
            false
        } else {
            // The source links are read before the transaction opens; only the writes run inside
            // it.
            val tagIds = tagDao.loadTaskTags(listOf(srcTaskId)).map { it.tagId }
            // The destination's existing links are not cleared, so it ends with its own tags plus
            // the source's.
            db.withTransaction {
                for (tagId in tagIds) tagDao.addTagToTask(dstTaskId, tagId, now)
            }
            true
        }
    } catch (e: Throwable) {
        Log.w("[OrdoRepository]", "db call failed: ${e.message}", e)
        false
    }

    // ---------- search ----------
    suspend fun queryByTagName(name: String): List<Task> = try {
        // A name that normalizes to empty returns an empty list without a query.
        val key = normalizeTagName(name)
        if (key.isEmpty()) {
            emptyList()
        } else {
            sortTasks(tagDao.queryTasksByTagKey(key).map { it.toTask() })
        }
    } catch (e: Throwable) {
        Log.w("[OrdoRepository]", "db call failed: ${e.message}", e)
        emptyList()
    }

    suspend fun searchTasksByKeywords(rawInput: String): List<Task> = try {
        // searchPatterns yields three patterns plus hasKeyword; input with no keyword returns an
        // empty list without a query.
        val patterns = searchPatterns(rawInput)
        if (!patterns.hasKeyword) {
            emptyList()
        } else {
            sortTasks(taskDao.queryByKeywords(patterns.first, patterns.second, patterns.third).map { it.toTask() })
        }
    } catch (e: Throwable) {
        Log.w("[OrdoRepository]", "db call failed: ${e.message}", e)
        emptyList()
    }

    suspend fun searchTasks(rawInput: String): List<Task> {
        // Input that isTagSearch accepts goes to the tag-name lookup with the name taken by
        // tagSearchName; all other input goes to the keyword search.
        return if (isTagSearch(rawInput)) {
            queryByTagName(tagSearchName(rawInput))
        } else {
            searchTasksByKeywords(rawInput)
        }
    }

    /**
     * Returns the DAO's count, or 0 when the call throws.
     */
    suspend fun sweepOrphanTags(): Int = try {
        tagDao.sweepOrphanTags()
    } catch (e: Throwable) {
        Log.w("[OrdoRepository]", "db call failed: ${e.message}", e)
        0
    }

    // ---------- categories ----------
    suspend fun listCategories(): List<TaskCategory> = try {
        // Each row is mapped through toTaskCategory, in DAO order.
        categoryDao.listCategories().map { it.toTaskCategory() }
    } catch (e: Throwable) {
        Log.w("[OrdoRepository]", "db call failed: ${e.message}", e)
        emptyList()
    }

    suspend fun createCategory(rawName: String, now: Long): TaskCategory? = try {
        // The raw name is validated before normalizing; the duplicate check uses the normalized
        // name.
        if (!isValidCategoryName(rawName)) {
            null
        } else {
            val name = normalizeCategoryName(rawName)
            // The full list is read once and used for both the duplicate check and the palette
            // index.
            val existing = categoryDao.listCategories().map { it.toTaskCategory() }
            if (isDuplicateCategoryName(existing, name)) {
                null
            } else {
                // The color is chosen by the current category count, and the sort is one past the
                // largest. For example, 3 categories with a max sort of 5 give paletteColorFor(3)
                // and sort 6.
                val color = paletteColorFor(existing.size)
                val sortOrder = categoryDao.maxSort() + 1
                val entity = CategoryEntity(name = name, color = color, sort = sortOrder, createdAt = now)
                val id = categoryDao.insertCategory(entity)
                // The returned category is the inserted entity with its new id; a non-positive id
                // gives null.
                if (id <= 0L) null else entity.copy(id = id).toTaskCategory()
            }
        }
    } catch (e: Throwable) {
        Log.w("[OrdoRepository]", "db call failed: ${e.message}", e)
        null
    }


    // Each operation runs a Room call inside a suspend function and logs any failure,
    // returning a safe default.

    suspend fun renameCategory(id: Long, rawName: String): Boolean = runCatching {
        // return@runCatching leaves only the lambda, so these early false results are not logged.
        if (id <= 0) return@runCatching false
        if (!isValidCategoryName(rawName)) return@runCatching false
        val normalized = normalizeCategoryName(rawName)
        val others = categoryDao.listCategories().map { it.toTaskCategory() }
            .filter { it.id != id }
        if (isDuplicateCategoryName(others, normalized)) return@runCatching false
        // True only when exactly one category row changed.
        categoryDao.renameCategory(id, normalized) == 1
    }.onFailure { Log.w(TAG, "db call failed: ${it.message}", it) }.getOrDefault(false)

    /** Detaches the category's tasks and deletes it in one transaction. */
    suspend fun deleteCategory(id: Long): Boolean = runCatching {
        if (id <= 0) return@runCatching false
        // Tasks are detached before the row is deleted. The transaction rolls back only on a
        // throw, so a missing category still commits the detach and returns false.
        db.withTransaction {
            categoryDao.detachTasks(id)
            categoryDao.deleteCategory(id) == 1
        }
    }.onFailure { Log.w(TAG, "db call failed: ${it.message}", it) }.getOrDefault(false)

    suspend fun listHabits(includeArchived: Boolean): List<HabitEntity> = runCatching {
        // The flag is passed to the DAO, which decides whether archived habits are included.
        habitDao.listHabits(includeArchived)
    }.onFailure { Log.w(TAG, "db call failed: ${it.message}", it) }.getOrDefault(emptyList())

    suspend fun getHabit(id: Long): HabitEntity? = runCatching {
        // Null both when no habit has this id and when the call throws.
        habitDao.getHabit(id)
    }.onFailure { Log.w(TAG, "db call failed: ${it.message}", it) }.getOrNull()

    suspend fun createHabit(habit: HabitEntity): Long = runCatching {
        // Returns the DAO's new row id, or -1L when the call throws.
        habitDao.insertHabit(habit)
    }.onFailure { Log.w(TAG, "db call failed: ${it.message}", it) }.getOrDefault(-1L)

    suspend fun updateHabit(habit: HabitEntity): Boolean = runCatching {
        // Non-positive ids return false. Otherwise every column is rewritten from the entity,
        // createdAt included.
        if (habit.id <= 0) return@runCatching false
        habitDao.updateHabit(
            habit.id, habit.name, habit.freq, habit.color,
            habit.remindMinutes, habit.archived, habit.createdAt,
        ) == 1
    }.onFailure { Log.w(TAG, "db call failed: ${it.message}", it) }.getOrDefault(false)

    /** Toggles archive state without touching createdAt. */
    suspend fun setHabitArchived(id: Long, archived: Boolean): Boolean = runCatching {
        // True only when exactly one row changed.
        habitDao.setArchived(id, archived) == 1
    }.onFailure { Log.w(TAG, "db call failed: ${it.message}", it) }.getOrDefault(false)



    suspend fun setHabitReminderId(id: Long, reminderId: Int): Boolean =
        runDb(false) { habitDao.setReminderId(id, reminderId) == 1 }

    /**
     * return@runDb leaves only the block, so a non-positive id returns false without logging.
     */
    suspend fun deleteHabit(id: Long): Boolean = runDb(false) {
        if (id <= 0) return@runDb false
        // Single transaction so logs and habit disappear together
        db.withTransaction {
            // Logs are deleted before the habit row inside the same transaction.
            habitDao.deleteLogsOfHabit(id)
            habitDao.deleteHabit(id) == 1
        }
    }

    /**
     * Any log row for that habit and day counts as done.
     */
    suspend fun isHabitDone(habitId: Long, dayStart: Long): Boolean =
        runDb(false) { habitDao.countLog(habitId, dayStart) > 0 }

    /**
     * dayStart is used as given; this method does not normalize it, unlike the review-log methods.
     */
    suspend fun setHabitLog(habitId: Long, dayStart: Long, done: Boolean, now: Long): Boolean =
        runDb(false) {
            if (habitId <= 0) return@runDb false
            if (done) {
                // Marking done upserts one log row for the habit and day, stamped with now;
                // success is a positive result.
                habitDao.upsertLog(HabitLogEntity(habitId, dayStart, now)) > 0
            } else {
                // Clearing returns true even when no log row existed for that day.
                habitDao.deleteLog(habitId, dayStart)
                true
            }
        }

    /**
     * Days run from fromDay up to but not including toDayExclusive.
     */
    suspend fun queryHabitLogDays(habitId: Long, fromDay: Long, toDayExclusive: Long): List<Long> =
        runDb(emptyList()) { habitDao.queryLogDays(habitId, fromDay, toDayExclusive) }

    /**
     * The same half-open range applies, across all habits.
     */
    suspend fun queryHabitLogs(fromDay: Long, toDayExclusive: Long): List<HabitLogEntity> =
        runDb(emptyList()) { habitDao.queryLogs(fromDay, toDayExclusive) }

    /**
     * Returns the new session id, or -1L when the call throws.
     */
    suspend fun insertFocusSession(session: FocusSessionEntity): Long =
        runDb(-1L) { focusDao.insertSession(session) }

    /**
     * True only when exactly one session row took the reminder id.
     */
    suspend fun setFocusReminderId(id: Long, reminderId: Int): Boolean =
        runDb(false) { focusDao.setReminderId(id, reminderId) == 1 }

    /** Run a DB block; on Throwable, log + return [fallback]. */
    private inline fun <T> runDb(fallback: T, block: () -> T): T =
        try { block() } catch (t: Throwable) { Log.w("[OrdoRepository]", "db call failed: ${t.message}", t); fallback }

    // Suspend database queries for focus sessions and templates.
    // Each call logs a failure and returns a fallback value.

    suspend fun queryFocusRange(from: Long, toExclusive: Long): List<FocusSessionEntity> =
        try {
            // Sessions between from and toExclusive, in DAO order.
            focusDao.queryRange(from, toExclusive)
        } catch (e: Throwable) {
            Log.w("[OrdoRepository]", "db call failed: " + e.message, e)
            emptyList()
        }

    suspend fun focusTotalsBetween(from: Long, toExclusive: Long): FocusTotalsRow? =
        try {
            // Null both when the DAO returns no row and when the call throws.
            focusDao.totalsBetween(from, toExclusive)
        } catch (e: Throwable) {
            Log.w("[OrdoRepository]", "db call failed: " + e.message, e)
            null
        }

    suspend fun focusTotalsOfTask(taskId: Long): FocusTotalsRow? =
        try {
            // Totals for one task's sessions; null also on failure.
            focusDao.totalsOfTask(taskId)
        } catch (e: Throwable) {
            Log.w("[OrdoRepository]", "db call failed: " + e.message, e)
            null
        }

    suspend fun hasFocusSession(taskId: Long, startAt: Long): Boolean =
        try {
            // A session counts as present when any row matches both the task id and the start
            // time.
            focusDao.countSession(taskId, startAt) > 0
        } catch (e: Throwable) {
            Log.w("[OrdoRepository]", "db call failed: " + e.message, e)
            false
        }

    suspend fun countTemplates(): Long =
        try {
            // Returns 0 when the call throws.
            templateDao.countTemplates()
        } catch (e: Throwable) {
            Log.w("[OrdoRepository]", "db call failed: " + e.message, e)
            0L
        }

    suspend fun listTemplates(): List<TemplateEntity> =
        try {
            // Templates in DAO order; empty on failure.
            templateDao.listTemplates()
        } catch (e: Throwable) {
            Log.w("[OrdoRepository]", "db call failed: " + e.message, e)
            emptyList()
        }

    suspend fun getTemplate(id: Long): TemplateEntity? =
        try {
            // Null when no template has this id or the call throws.
            templateDao.getTemplate(id)
        } catch (e: Throwable) {
            Log.w("[OrdoRepository]", "db call failed: " + e.message, e)
            null
        }

    suspend fun insertTemplate(template: TemplateEntity): Long =
        try {
            // Returns the new template id, or -1L when the call throws.
            templateDao.insertTemplate(template)
        } catch (e: Throwable) {
            Log.w("[OrdoRepository]", "db call failed: " + e.message, e)
            -1L
        }

    suspend fun renameTemplate(id: Long, name: String, updatedAt: Long): Boolean =
        try {
            // True only when exactly one template row was renamed.
            templateDao.renameTemplate(id, name, updatedAt) == 1
        } catch (e: Throwable) {
            Log.w("[OrdoRepository]", "db call failed: " + e.message, e)
            false
        }

    suspend fun updateTemplate(
        id: Long,
        name: String,
        payload: String,
        sortOrder: Int,
        updatedAt: Long
    ): Boolean =
        try {
            // Name, payload and sort order are written together; true only when exactly one row
            // changed.
            templateDao.updateTemplate(id, name, payload, sortOrder, updatedAt) == 1
        } catch (e: Throwable) {
            Log.w("[OrdoRepository]", "db call failed: " + e.message, e)
            false
        }


    // Suspending calls that wrap the template, anniversary and subscription DAOs, logging any
    // database failure and returning a fallback value.

    // ── Templates ──
    suspend fun deleteTemplate(id: Long): Boolean = try {
        // True only when exactly one template was deleted.
        templateDao.deleteTemplate(id) == 1
    } catch (e: Throwable) {
        Log.w(TAG, "db call failed: ${e.message}", e)
        false
    }
    /**
     * A null maximum means no templates exist, so the first sort order is -1 + 1 = 0; a maximum of
     * 4 gives 5. A failure also gives 0.
     */
    suspend fun nextTemplateSortOrder(): Int = try {
        (templateDao.maxSortOrder() ?: -1) + 1
    } catch (e: Throwable) {
        Log.w(TAG, "db call failed: ${e.message}", e)
        0
    }

    // ── Anniversaries ──
    suspend fun listAnniversaries(): List<AnniversaryEntity> = try {
        // Anniversaries in DAO order; empty on failure.
        anniversaryDao.listAnniversaries()
    } catch (e: Throwable) {
        Log.w(TAG, "db call failed: ${e.message}", e)
        emptyList()
    }
    suspend fun getAnniversary(id: Long): AnniversaryEntity? = try {
        // Null when the id has no row or the call throws.
        anniversaryDao.getAnniversary(id)
    } catch (e: Throwable) {
        Log.w(TAG, "db call failed: ${e.message}", e)
        null
    }
    suspend fun createAnniversary(item: AnniversaryEntity): Long = try {
        // Returns the new row id, or -1L when the call throws.
        anniversaryDao.insertAnniversary(item)
    } catch (e: Throwable) {
        Log.w(TAG, "db call failed: ${e.message}", e)
        -1L
    }
    suspend fun updateAnniversary(item: AnniversaryEntity): Boolean = try {
        // A non-positive id returns false without a query.
        if (item.id <= 0L) {
            false
        } else {
            // Every column is rewritten from the item, including createdAt and the calendar
            // fields.
            anniversaryDao.updateAnniversary(
                item.id,
                item.title,
                item.date,
                item.yearly,
                item.remindDays,
                item.createdAt,
                item.calendarType,
                item.lunarLeap,
            ) == 1
        }
    } catch (e: Throwable) {
        Log.w(TAG, "db call failed: ${e.message}", e)
        false
    }
    suspend fun deleteAnniversary(id: Long): Boolean = try {
        // True only when exactly one row was deleted.
        anniversaryDao.deleteAnniversary(id) == 1
    } catch (e: Throwable) {
        Log.w(TAG, "db call failed: ${e.message}", e)
        false
    }
    suspend fun setAnnivReminderId(id: Long, reminderId: Int): Boolean = try {
        // True only when exactly one row took the reminder id.
        anniversaryDao.setReminderId(id, reminderId) == 1
    } catch (e: Throwable) {
        Log.w(TAG, "db call failed: ${e.message}", e)
        false
    }
    suspend fun countAnniversaries(): Long = try {
        // Returns 0 when the call throws.
        anniversaryDao.countAll()
    } catch (e: Throwable) {
        Log.w(TAG, "db call failed: ${e.message}", e)
        0L
    }

    // ── Subscriptions ──
    suspend fun listSubscriptions(): List<SubscriptionEntity> = try {
        // Subscriptions in DAO order; empty on failure.
        subscriptionDao.listSubscriptions()
    } catch (e: Throwable) {
        Log.w(TAG, "db call failed: ${e.message}", e)
        emptyList()
    }

    /**
     * guarded logs the failure and returns 0L.
     */
    suspend fun countSubscriptions(): Long = guarded(0L) {
        subscriptionDao.countSubscriptions()
    }

    /**
     * Null when no row has this id or the call throws.
     */
    suspend fun getSubscription(id: Long): SubscriptionEntity? = guarded(null) {
        subscriptionDao.getSubscription(id)
    }

    /**
     * Returns the new id, or -1L when the call throws.
     */
    suspend fun createSubscription(item: SubscriptionEntity): Long = guarded(-1L) {
        subscriptionDao.insertSubscription(item)
    }

    suspend fun deleteSubscription(id: Long): Boolean {
        // A non-positive id returns false before any query and is not logged.
        if (id <= 0L) return false
        return guarded(false) {
            subscriptionDao.deleteSubscription(id) == 1
        }
    }

    suspend fun markSubscriptionSynced(id: Long, lastSyncAt: Long, etag: String?): Boolean {
        if (id <= 0L) return false
        return guarded(false) {
            // The etag may be null and is passed to the DAO as is, together with the sync time.
            subscriptionDao.setSyncState(id, lastSyncAt, etag) == 1
        }
    }

    suspend fun queryAllNotes(): List<String> = guarded(emptyList()) {
        // One note per task, taken from the export query, in DAO order.
        taskDao.queryAllForExport().map { it.note }
    }

    suspend fun hasReviewed(day: Long): Boolean {
        // The day is reduced to its start, so any timestamp within that day matches the same log.
        val startOfDay = Dates.startOfDay(day)
        return guarded(false) {
            reviewDao.countOfDay(startOfDay) > 0
        }
    }

    suspend fun insertReviewLog(day: Long, note: String?, now: Long): Boolean {
        val startOfDay = Dates.startOfDay(day)
        return guarded(false) {
            // A null note is stored as an empty string; success is a positive row id.
            reviewDao.insertLog(
                ReviewLogEntity(
                    day = startOfDay,
                    note = note ?: "",
                    createdAt = now,
                )
            ) > 0
        }
    }

    suspend fun latestReviewLog(day: Long): ReviewLogEntity? {
        val startOfDay = Dates.startOfDay(day)
        return guarded(null) {
            // The newest log for that normalized day, or null.
            reviewDao.latestOfDay(startOfDay)
        }
    }

    // Runs the database call, logging any failure and returning the fallback instead.
    private inline fun <T> guarded(fallback: T, action: () -> T): T = try {
        // Inline, so the action runs in the calling suspend function and may itself call suspend
        // DAO methods.
        action()
    } catch (e: Throwable) {
        Log.w(TAG, "db call failed: ${e.message}", e)
        fallback
    }

    /**
     * DELETE_CHUNK sizes the batches of deleteTasksByIds and clearTaskTags. TAG is the log tag,
     * and EMPTY_COUNTS is the one TaskCounts instance countSummary returns on failure.
     */
    private companion object {
        const val DELETE_CHUNK = 200
        const val TAG = "[OrdoRepository]"
        const val TAG_COLOR_DEFAULT = "brand"
        val EMPTY_COUNTS = TaskCounts(0L, 0L, 0L, 0L, 0L)
    }
}
