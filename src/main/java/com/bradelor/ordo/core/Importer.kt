/*
 * Imports an "ordo-backup" JSON text into an ImportStore, and can undo the task changes when too
 * many writes fail. parseRoot checks the root object and turns every array element into a typed
 * backup row, or null when the element is malformed. validateRows turns those rows into Tasks and
 * cleaned categories, tags and links, and counts each rejected row as skipped. importJson
 * snapshots the store as JSON before writing anything. It then fixes parent and category ids,
 * merges tags, writes tasks by updatedAt and adds links, and calls rollback once the failure
 * thresholds are crossed. The top-level helpers turn MiniJson values into typed values, or null.
 */
package com.bradelor.ordo.core

import com.bradelor.ordo.data.OrdoRepository
import kotlin.math.floor
import com.bradelor.ordo.model.BACKUP_VERSION
import com.bradelor.ordo.model.BackupCategory
import com.bradelor.ordo.model.BackupTag
import com.bradelor.ordo.model.BackupTask
import com.bradelor.ordo.model.BackupTaskTag
import com.bradelor.ordo.model.ImportCounts
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.model.TaskCategory
import com.bradelor.ordo.model.categoryIdByName
import com.bradelor.ordo.model.createEmptyTask
import com.bradelor.ordo.model.legacyCategoryName
import com.bradelor.ordo.model.normalizeCategoryName
import com.bradelor.ordo.model.sanitizeStartAt

/**
 * Every validated tag gets this color whatever the backup says, and toBackupTag also uses it when
 * color is missing.
 */
private const val TAG_COLOR_FALLBACK = "brand"
/**
 * Used when a task's category is missing or is not one of the four names normalizeCategory
 * accepts.
 */
private const val CATEGORY_FALLBACK = "work"

/**
 * Codes returned in ImportResult.errorCode with status "bad-format"; parseRoot picks the first
 * that applies, in this order.
 */
private const val E_JSON = "E1"
private const val E_FORMAT = "E2"
private const val E_VERSION = "E3"
private const val E_ARRAYS = "E4"
private const val E_NO_ROW = "E6"
/**
 * A failure rate above 5% fails the import; for example, 3 failed writes out of 50 is 6%.
 */
private const val FAIL_RATE_LIMIT = 0.05
/**
 * A run of this many consecutive failed task writes fails the import whatever the rate.
 */
private const val FAIL_STREAK_LIMIT = 20
private const val NOTE_MAX_LEN = 2000
/**
 * resolveTopParent gives up after this many hops and returns 0.
 */
private const val PARENT_CHAIN_GUARD = 32
private const val PRIORITY_MAX = 3
private const val PRIORITY_MIN = 0
private const val PRIORITY_NORMAL = 2
/**
 * Every imported or restored task gets this reminderId, so no imported task keeps a reminder.
 */
private const val REMINDER_ID_LOCAL_NONE = -1
private const val TITLE_MAX_LEN = 200

/** 允许的提醒选项。 */
internal val REMIND_OPTIONS = listOf(-1, 0, 5, 15, 30, 60)

/**
 * Used when remindMinutes is missing or is not in REMIND_OPTIONS.
 */
private const val REMIND_FALLBACK = -1

/** 以仓库构造导入落点。 */
fun storeOf(repo: OrdoRepository): ImportStore = RepoImportStore(repo)

/** 解析 JSON 文本为 [Map] 根；非对象 / 含非 String 键 / 语法错 → null。 */
internal fun parseJsonObject(text: String): Map<String, Any?>? {
    // A syntax error thrown as IllegalArgumentException becomes null, and the return inside
    // associate makes the whole function return null as soon as one key is not a String.
    return try {
        val obj = MiniJson.parse(text) as? Map<*, *> ?: return null
        obj.entries.associate { (k, v) -> (k as? String ?: return null) to v }
    } catch (_: IllegalArgumentException) {
        null
    }
}

/** 转对象（非 Map 或含非 String 键 → null）。 */
internal fun asObject(value: Any?): Map<String, Any?>? {
    val m = value as? Map<*, *> ?: return null
    // Builds a new HashMap, and one non-String key makes the whole result null rather than
    // dropping that entry.
    return m.entries.associateTo(HashMap<String, Any?>()) { (k, v) -> (k as? String ?: return null) to v }
}

/** JSON number→Long；非整数/NaN/越Long范围→null。 */
internal fun asLong(value: Any?): Long? = when (value) {
    is Long -> value
    is Double -> if (value.isNaN() || value.isInfinite() || value != floor(value)) {
        // Fractions and non-finite numbers are rejected, so 1.5 gives null while 3.0 gives 3.
        null
    } else if (value > Long.MAX_VALUE.toDouble() || value < Long.MIN_VALUE.toDouble()) {
        null
    } else {
        value.toLong()
    }
    else -> null
}

/** JSON number→Double（Long 亦可）；非数→null。 */
internal fun asDouble(value: Any?): Double? = when (value) {
    is Long -> value.toDouble()
    is Double -> value
    else -> null
}

/** JSON boolean→Boolean；否则 null。 */
internal fun asBoolean(value: Any?): Boolean? = value as? Boolean

/**
 * Holds no state: everything one import needs lives in the locals of importJson.
 */
object Importer {

    /**
     * Only a version newer than BACKUP_VERSION is rejected, so older backups pass; "categories"
     * may be absent, but tasks, tags and taskTags must all be arrays.
     */
    fun parseRoot(text: String): ParseOutcome {
        val obj = parseJsonObject(text) ?: return emptyOutcome(E_JSON)
        if (obj["format"] !is String || obj["format"] != "ordo-backup") return emptyOutcome(E_FORMAT)
        val version = asDouble(obj["version"])
        if (version == null || version.isNaN() || version.isInfinite() || version > BACKUP_VERSION) {
            return emptyOutcome(E_VERSION)
        }
        val rawTasks = obj["tasks"]
        val rawTags = obj["tags"]
        val rawTaskTags = obj["taskTags"]
        if (rawTasks !is List<*> || rawTags !is List<*> || rawTaskTags !is List<*>) return emptyOutcome(E_ARRAYS)
        val rawCategories = obj["categories"]
        val categoryList = rawCategories as? List<*> ?: emptyList<Any>()
        // total counts every raw task entry, including those rejected later.
        val taskCount = rawTasks.size
        // Elements that fail conversion stay in the lists as nulls so that validateRows can count
        // them as skipped.
        val categories = categoryList.map { toBackupCategory(it) }
        val tasks = rawTasks.map { toBackupTask(it) }
        val tags = rawTags.map { toBackupTag(it) }
        val links = rawTaskTags.map { toBackupTaskTag(it) }
        return ParseOutcome(
            errorCode = "",
            total = taskCount,
            categories = categories,
            tasks = tasks,
            tags = tags,
            links = links,
        )
    }

    /**
     * Returns null only for root-level errors; bad rows are only counted in the result's skipped
     * count.
     */
    fun validate(text: String, now: Long): ValidatedBackup? {
        val parsed = parseRoot(text)
        if (!parsed.ok) return null
        return validateRows(parsed, now)
    }

    /**
     * Rejected categories, tasks, tags and links all add to one shared skipped count, and
     * validated categories lose their color and sort.
     */
    fun validateRows(outcome: ParseOutcome, now: Long): ValidatedBackup {
        val tasks = mutableListOf<Task>()
        val categories = mutableListOf<BackupCategory>()
        val tags = mutableListOf<BackupTag>()
        val taskTags = mutableListOf<BackupTaskTag>()
        var skipped = 0
        for (c in outcome.categories) {
            // The name is normalized once to test it and again to store it, so a name that
            // normalizes to empty is skipped.
            if (c == null || c.id <= 0 || normalizeCategoryName(c.name).isEmpty()) {
                skipped++
                continue
            }
            categories.add(BackupCategory(c.id, normalizeCategoryName(c.name), "", 0))
        }
        for (candidate in outcome.tasks) {
            val task = if (candidate == null) null else toTask(candidate, now)
            if (task != null) {
                tasks.add(task)
            } else {
                skipped++
            }
        }
        for (tag in outcome.tags) {
            // Tags are kept under their display name and always get the fallback color.
            val name = if (tag == null) "" else displayTagName(tag.name)
            if (tag == null || !isValidTagName(name)) {
                skipped++
                continue
            }
            tags.add(BackupTag(tag.id, name, TAG_COLOR_FALLBACK, tag.createdAt))
        }
        for (link in outcome.links) {
            // This only checks that both ids are positive; importJson later checks whether the tag
            // and task actually exist.
            if (link == null || link.taskId <= 0 || link.tagId <= 0) {
                skipped++
                continue
            }
            taskTags.add(BackupTaskTag(link.taskId, link.tagId))
        }
        return ValidatedBackup(tasks, categories, tags, taskTags, skipped)
    }

    private fun emptyOutcome(code: String): ParseOutcome = ParseOutcome(code, 0, emptyList(), emptyList(), emptyList(), emptyList())

    /**
     * Status is "ok", "bad-format", "failed", "failed-rolled-back" or "failed-clean", and the
     * counts report how far the import got.
     */
    suspend fun importJson(
        store: ImportStore,
        text: String,
        now: Long,
        appVersion: String,
    ): ImportResult {
        // Wall-clock time is used only for the duration; every stored timestamp comes from now.
        val started = System.currentTimeMillis()
        var addedTasks = 0
        var updatedTasks = 0
        var skippedTasks = 0
        var addedTags = 0
        var addedTaskTags = 0
        var skippedTotal = 0
        // snap reads the counters when it is called, so an early return reports only the progress
        // made so far.
        fun snap(): ImportCounts =
            ImportCounts(addedTasks, updatedTasks, skippedTasks, addedTags, addedTaskTags, skippedTotal)
        fun fail(code: String, total: Int): ImportResult =
            ImportResult("bad-format", code, total, snap(), System.currentTimeMillis() - started)

        val parsed = parseRoot(text)
        if (!parsed.ok) return fail(parsed.errorCode, 0)
        val total = parsed.total
        val backup = validateRows(parsed, now)
        // The task skip count starts with the rejected rows of every kind, not only tasks.
        skippedTasks = backup.skipped
        skippedTotal = backup.skipped
        // For example, three tasks that all have empty titles give E6, while a backup with no
        // tasks and no rejected rows goes on.
        if (backup.tasks.isEmpty() && backup.skipped > 0) {
            return ImportResult("bad-format", E_NO_ROW, total, snap(), System.currentTimeMillis() - started)
        }

        // This snapshot must be taken before any write, because rollback rebuilds the tasks from
        // it.
        val exportTasks = store.queryAllForExport()
        val exportTags = store.listTags()
        val exportTaskTags = store.loadAllTaskTagsRaw()
        var snapJson = ""
        // If listCategories, buildState or toJson throws, snapJson stays empty and the import
        // stops with "failed" before writing anything.
        try {
            val categories = store.listCategories()
            snapJson = toJson(buildState(exportTasks, exportTags, exportTaskTags, now, appVersion, categories))
        } catch (e: Throwable) {
            snapJson = ""
        }
        if (snapJson.isEmpty()) {
            return ImportResult("failed", "", total, snap(), System.currentTimeMillis() - started)
        }
        val snapReminderIds = HashMap<Long, Int>()
        val localById = HashMap<Long, Task>()
        val localIds = HashSet<Long>()
        // localById starts as the current store contents, and writeTasks adds each task it writes,
        // which later decides which links may be added.
        for (t in exportTasks) { localById[t.id] = t; localIds.add(t.id) }
        for (t in exportTasks) if (t.reminderId > 0) snapReminderIds[t.id] = t.reminderId
        // Parent ids may point into either the local tasks or the backup, so both id sets count as
        // known.
        for (t in backup.tasks) localIds.add(t.id)
        fixParentIds(backup.tasks, localIds)
        val categoryNames = HashMap<Long, String>(backup.categories.size)
        for (c in backup.categories) categoryNames[c.id] = c.name
        resolveCategoryIds(backup.tasks, categoryNames, store.listCategories())

        // addedTags comes from the change in the tag count because ensureTag does not report
        // whether it created a tag; the result is clamped at 0.
        val tagsBefore = store.countTags()
        val merge = mergeTags(store, backup.tags, now)
        val tagsAfter = store.countTags()
        addedTags = maxOf(0L, tagsAfter - tagsBefore).toInt()
        // Tags dropped while merging also add to the task skip count.
        skippedTasks += merge.dropped
        skippedTotal += merge.dropped

        val stat = writeTasks(store, backup.tasks, localById)
        addedTasks = stat.add
        updatedTasks = stat.upd
        skippedTasks += stat.skip

        var linkFailures = 0
        for (link in backup.taskTags) {
            // A link is skipped without counting when its tag was not mapped or its task is
            // neither stored locally nor just written.
            val tagId = merge.map[link.tagId] ?: continue
            if (localById[link.taskId] == null) continue
            if (store.addTaskTag(link.taskId, tagId, now)) {
                addedTaskTags++
            } else {
                linkFailures++
            }
        }

        // Skipped tasks are left out of the denominator, so only attempted writes count toward the
        // rate.
        val written = stat.add + stat.upd + stat.fail
        val taskFailRate = if (written > 0) stat.fail.toDouble() / written else 0.0
        val linkTotal = addedTaskTags + linkFailures
        val linkFailRate = if (linkTotal > 0) linkFailures.toDouble() / linkTotal else 0.0
        // For example, 2 failures in 30 writes is about 6.7% and fails, while 1 failure in 30 with
        // a streak of 1 passes.
        val taskFail = stat.fail > 0 && (stat.streak >= FAIL_STREAK_LIMIT || taskFailRate > FAIL_RATE_LIMIT)
        // Both a floor of 20 failures and the rate must be exceeded, so 20 failures among 500
        // links (4%) still passes.
        val linkFail = linkFailures >= 20 && linkFailRate > FAIL_RATE_LIMIT
        if (!taskFail && !linkFail) {
            return ImportResult("ok", "", total, snap(), System.currentTimeMillis() - started)
        }

        val rolled = rollback(store, snapJson, now, snapReminderIds)
        val status = when {
            rolled.ok -> "failed-rolled-back"
            // "failed-clean" means rollback changed nothing and the import added or updated no
            // task.
            !rolled.touched && stat.add + stat.upd == 0 -> "failed-clean"
            else -> "failed"
        }
        return ImportResult(status, "", total, snap(), System.currentTimeMillis() - started)
    }

    /**
     * Only tasks are deleted or rewritten here; the tags and links made by the import stay in the
     * store.
     */
    suspend fun rollback(
        store: ImportStore,
        snapshotText: String,
        now: Long,
        snapReminderIds: Map<Long, Int>,
    ): RollbackOutcome {
        // An unreadable snapshot gives ok=false and touched=false, and nothing is changed.
        val obj = parseJsonObject(snapshotText) ?: return RollbackOutcome(false, false)
        val rawTasks = obj["tasks"]
        if (rawTasks !is List<*>) return RollbackOutcome(false, false)
        val snapIds = HashSet<Long>()
        val restored = mutableListOf<Task>()
        for (raw in rawTasks) {
            val bt = toBackupTask(raw)
            // A snapshot row that cannot be rebuilt still records its id, so that task is not
            // deleted below.
            if (bt == null) {
                val id = asLong(asObject(raw)?.get("id"))
                if (id != null && id > 0) snapIds.add(id)
                continue
            }
            val task = toTask(bt, now)
            if (task == null) {
                if (bt.id > 0) snapIds.add(bt.id)
                continue
            }
            snapIds.add(task.id)
            restored.add(task)
        }
        val deleteIds = mutableListOf<Long>()
        // Tasks in the store that are not in the snapshot, meaning tasks the import added, are
        // deleted.
        for (t in store.queryAllForExport()) if (t.id !in snapIds) deleteIds.add(t.id)
        var ok = true
        // ok stays true only if every step succeeds, and touched becomes true when any one step
        // succeeds.
        var touched = false
        if (deleteIds.isNotEmpty()) {
            val deleted = store.deleteByIds(deleteIds)
            if (deleted) touched = true
            ok = ok && deleted
        }
        for (t in restored) {
            // A restored task gets back the positive reminder id it had before the import, and
            // otherwise -1.
            t.reminderId = snapReminderIds[t.id] ?: REMINDER_ID_LOCAL_NONE
            val saved = store.upsertFull(t)
            if (saved) touched = true
            ok = ok && saved
        }
        return RollbackOutcome(ok, touched)
    }

    /**
     * Rejects rows with id 0 or below, or whose trimmed title is empty or longer than 200
     * characters; a 2500-character note is cut to 2000, dueAt -5 becomes 0, and priority 7 becomes
     * 2.
     */
    fun toTask(raw: BackupTask, now: Long): Task? {
        if (raw.id <= 0) return null
        val title = raw.title.trim()
        if (title.isEmpty() || title.length > TITLE_MAX_LEN) return null
        return createEmptyTask(now).apply {
            id = raw.id
            this.title = title
            note = if (raw.note.length > NOTE_MAX_LEN) raw.note.substring(0, NOTE_MAX_LEN) else raw.note
            dueAt = if (raw.dueAt < 0) 0 else raw.dueAt
            startAt = sanitizeStartAt(raw.startAt, dueAt)
            isAllDay = raw.isAllDay
            remindMinutes = normalizeRemind(raw.remindMinutes)
            priority = normalizePriority(raw.priority)
            category = normalizeCategory(raw.category)
            categoryId = if (raw.categoryId < 0) 0 else raw.categoryId
            done = raw.done
            // doneAt is always 0 for an unfinished task, even if the backup stored a value.
            doneAt = if (raw.done) validStamp(raw.doneAt, now) else 0
            createdAt = validStamp(raw.createdAt, now)
            updatedAt = validStamp(raw.updatedAt, now)
            // validParentId only clears negative or self parent ids; fixParentIds resolves the
            // remaining ones against the batch.
            parentId = validParentId(raw.parentId, raw.id)
            repeatRule = validRepeatRule(raw.repeatRule)
            reminderId = REMINDER_ID_LOCAL_NONE
        }
    }

    /**
     * New parents are all computed before any is applied, so the result does not depend on task
     * order; a chain C→B→A where A has no parent gives both C and B the parent A, and a parent
     * known only locally is left as it is.
     */
    fun fixParentIds(tasks: List<Task>, localIds: Set<Long>) {
        val byId = HashMap<Long, Task>()
        for (t in tasks) byId[t.id] = t
        val newParent = HashMap<Long, Long>()
        for (t in tasks) {
            if (t.parentId <= 0) continue
            if (t.parentId == t.id) { newParent[t.id] = 0; continue }
            if (t.parentId !in localIds) { newParent[t.id] = 0; continue }
            if (!byId.containsKey(t.parentId)) continue
            newParent[t.id] = resolveTopParent(t.parentId, byId, localIds)
        }
        for (t in tasks) {
            val p = newParent[t.id] ?: continue
            t.parentId = p
        }
    }

    fun resolveCategoryIds(
        tasks: List<Task>,
        backupCategoryNames: Map<Long, String>,
        localCategories: List<TaskCategory>,
    ) {
        val localIds = HashSet<Long>(localCategories.size)
        for (category in localCategories) localIds.add(category.id)
        for (task in tasks) {
            // For example, a task with categoryId 7 whose backup category 7 is named "Reading"
            // gets whatever categoryIdByName returns for "Reading" among the local categories.
            val categoryName = if (task.categoryId > 0) {
                backupCategoryNames[task.categoryId]
            } else {
                legacyCategoryName(task.category).takeIf { backupCategoryNames.isEmpty() }
            }
            // Categories are matched by name, not id, because backup ids need not match local ids.
            // A backup with no category list keeps an id only if it already exists locally, and
            // only such a backup maps the legacy category of a task without a category id.
            task.categoryId = when {
                categoryName != null -> categoryIdByName(localCategories, categoryName)
                backupCategoryNames.isEmpty() && task.categoryId in localIds -> task.categoryId
                else -> 0L
            }
        }
    }

    /**
     * Walks up the parent chain and returns 0 on a cycle (A→B→A), after 32 hops, or at an unknown
     * id; it returns the id of the first ancestor that has no parent or is not in the batch but is
     * known locally.
     */
    private fun resolveTopParent(startId: Long, byId: Map<Long, Task>, localIds: Set<Long>): Long {
        val seen = HashSet<Long>()
        var id = startId
        var hops = 0
        while (hops < PARENT_CHAIN_GUARD) {
            if (!seen.add(id)) return 0
            val task = byId[id] ?: return if (id !in localIds) 0 else id
            if (task.parentId <= 0) return id
            id = task.parentId
            hops++
        }
        return 0
    }

    /**
     * Maps each backup tag id to the local tag for its name, so two backup tags with the same name
     * map to one local tag; ids of 0 or below, or a null from ensureTag, count as dropped.
     */
    private suspend fun mergeTags(
        store: ImportStore,
        tags: List<BackupTag>,
        now: Long,
    ): MergeTagsResult {
        val result = MergeTagsResult()
        for (bt in tags) {
            if (bt.id <= 0) { result.dropped++; continue }
            val name = displayTagName(bt.name)
            if (!isValidTagName(name)) continue
            // A missing or non-positive createdAt becomes now before the tag is ensured.
            val createdAt = validStamp(bt.createdAt, now)
            val tag = store.ensureTag(name, createdAt)
            if (tag == null) result.dropped++ else result.map[bt.id] = tag.id
        }
        return result
    }

    /**
     * Writes tasks in order, counts adds, updates, skips and failures, and records the longest run
     * of consecutive failures in streak.
     */
    private suspend fun writeTasks(
        store: ImportStore,
        tasks: List<Task>,
        localById: MutableMap<Long, Task>,
    ): TaskWriteStat {
        val stat = TaskWriteStat()
        var currentStreak = 0
        for (t in tasks) {
            val local = localById[t.id]
            // Local wins on ties: with local updatedAt 1000, a backup value of 1000 is skipped and
            // 1001 overwrites.
            if (local != null && t.updatedAt <= local.updatedAt) { stat.skip++; continue }
            // The local reminder is cancelled once the overwrite succeeds because the imported task
            // carries reminderId -1.
            if (store.upsertFull(t)) {
                if (local != null && local.reminderId > 0) store.cancelReminder(local.reminderId)
                if (local == null) stat.add++ else stat.upd++
                localById[t.id] = t
                currentStreak = 0
            } else {
                stat.fail++
                currentStreak++
                if (currentStreak > stat.streak) stat.streak = currentStreak
            }
        }
        return stat
    }

    /**
     * For example, 10 minutes is not an allowed option and becomes -1.
     */
    private fun normalizeRemind(value: Int): Int = if (value !in REMIND_OPTIONS) REMIND_FALLBACK else value

    private fun normalizeCategory(value: String): String =
        when (value) { "health", "life", "work", "study" -> value else -> CATEGORY_FALLBACK }

    /**
     * A non-empty rule is kept only when parseRepeat returns non-null for it.
     */
    private fun validRepeatRule(value: String): String {
        if (value.isEmpty()) return ""
        return if (parseRepeat(value) != null) value else ""
    }

    /**
     * id, title, dueAt, isAllDay and done must be present with the right JSON type or the whole
     * row is null; every other field falls back to a default.
     */
    private fun toBackupTask(value: Any?): BackupTask? {
        val obj = asObject(value) ?: return null
        asBoolean(obj["isAllDay"]) ?: return null
        asBoolean(obj["done"]) ?: return null
        val id = asLong(obj["id"]) ?: return null
        return BackupTask(
            id = id,
            title = obj["title"] as? String ?: return null,
            note = obj["note"] as? String ?: "",
            dueAt = asLong(obj["dueAt"]) ?: return null,
            startAt = asLong(obj["startAt"]) ?: 0L,
            isAllDay = asBoolean(obj["isAllDay"]) == true,
            remindMinutes = asLong(obj["remindMinutes"])?.toInt() ?: REMIND_FALLBACK,
            priority = asLong(obj["priority"])?.toInt() ?: PRIORITY_NORMAL,
            category = obj["category"] as? String ?: CATEGORY_FALLBACK,
            categoryId = asLong(obj["categoryId"]) ?: 0L,
            done = asBoolean(obj["done"]) == true,
            doneAt = asLong(obj["doneAt"]) ?: 0L,
            createdAt = asLong(obj["createdAt"]) ?: 0L,
            updatedAt = asLong(obj["updatedAt"]) ?: 0L,
            parentId = asLong(obj["parentId"]) ?: 0L,
            repeatRule = obj["repeatRule"] as? String ?: "",
        )
    }

    /**
     * A category needs a whole-number id and a string name; color and sort have defaults.
     */
    private fun toBackupCategory(value: Any?): BackupCategory? {
        val obj = asObject(value) ?: return null
        return BackupCategory(
            id = asLong(obj["id"]) ?: return null,
            name = obj["name"] as? String ?: return null,
            color = obj["color"] as? String ?: "",
            sort = asLong(obj["sort"])?.toInt() ?: 0,
        )
    }

    private fun toBackupTag(value: Any?): BackupTag? {
        val obj = asObject(value) ?: return null
        return BackupTag(
            id = asLong(obj["id"]) ?: return null,
            name = obj["name"] as? String ?: return null,
            color = obj["color"] as? String ?: TAG_COLOR_FALLBACK,
            createdAt = asLong(obj["createdAt"]) ?: 0L,
        )
    }

    /**
     * Both ids must be whole JSON numbers or the link row is null.
     */
    private fun toBackupTaskTag(value: Any?): BackupTaskTag? {
        val obj = asObject(value) ?: return null
        return BackupTaskTag(
            taskId = asLong(obj["taskId"]) ?: return null,
            tagId = asLong(obj["tagId"]) ?: return null,
        )
    }

    private fun normalizePriority(value: Int): Int = if (value in PRIORITY_MIN..PRIORITY_MAX) value else PRIORITY_NORMAL

    private fun validParentId(value: Long, selfId: Long): Long =
        if (value < 0 || value == selfId) 0 else value

    /**
     * A missing, zero or negative timestamp is replaced with now.
     */
    private fun validStamp(value: Long, now: Long): Long = if (value <= 0) now else value
}
