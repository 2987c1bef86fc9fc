package com.bradelor.ordo.ui.common

import com.bradelor.ordo.model.Task
import java.util.concurrent.atomic.AtomicLong

/**
 * One-slot storage for a pending delete-undo. A ViewModel stashes the [DeletedBundle] here and
 * later [take]s it to undo.
 */
class UndoStore {
    /**
     * Volatile makes each write visible to reads from other threads.
     */
    @Volatile
    private var bundle: DeletedBundle? = null

    /** Overwrite any pending bundle with [next] — only the most recent delete is undoable. */
    fun remember(next: DeletedBundle) {
        bundle = next
    }

    /** The pending bundle, without clearing it. Non-null ⇒ an undo is available. */
    fun peek(): DeletedBundle? = bundle

    /** Return and clear the pending bundle so the caller can restore those rows. */
    fun take(): DeletedBundle? {
        val pending = bundle
        // A later take() then returns null, so a bundle is handed out once.
        bundle = null
        return pending
    }

    /** Drop the pending bundle. */
    fun clear() {
        bundle = null
    }

    fun hasPending(): Boolean = bundle != null
}

/**
 * Snapshot the subtree rooted at [id] (root + all descendants, breadth-first, siblings
 * ordered by id) plus each node's tag names. Returns null if [id] is not positive or the
 * node no longer exists.
 */
suspend fun captureBundle(port: UndoPort, id: Long): DeletedBundle? {
    if (id <= 0L) return null
    val root = port.queryById(id) ?: return null
    val subtree = buildList {
        add(root)
        val queue = ArrayDeque<Long>().apply { addLast(root.id) }
        while (queue.isNotEmpty()) {
            val parentId = queue.removeFirst()
            // Sorting by id makes the capture order the same on every call.
            for (child in port.queryChildren(parentId).sortedBy { it.id }) {
                add(child)
                queue.addLast(child.id)
            }
        }
    }
    // Every task gets a snapshot, even one with an empty name list.
    val tags = subtree.map { task -> TaskTagSnapshot(task.id, port.listTagNames(task.id)) }
    return DeletedBundle(root.id, root.title, subtree, tags)
}

/**
 * Restore a bundle: every task row back first, then the tags of each task that had any.
 */
suspend fun restoreBundle(port: UndoPort, bundle: DeletedBundle, now: Long) {
    // Tasks are upserted in captured breadth-first order, so a parent row is written before its
    // children, and every row exists before any tags are set.
    for (task in bundle.tasks) port.upsertFull(task)
    for (snapshot in bundle.tags) {
        // Tasks that had no tags get no setTaskTags call at all.
        if (snapshot.names.isEmpty()) continue
        port.setTaskTags(snapshot.taskId, snapshot.names, now)
    }
}

/** "已删除「x」" toast copy. */
fun deletedToastText(title: String): String = "已删除「$title」"

/** "已恢复「x」" toast copy. */
fun restoredToastText(title: String): String = "已恢复「$title」"

/** New undo prompt carrying a fresh, monotonically increasing token. */
fun newUndoPrompt(message: String): UndoPrompt =
    UndoPrompt(message, undoToken.incrementAndGet())

/**
 * Merge undo bundles into one composite bundle whose rootId and (for a single bundle)
 * title come from the first bundle. Last occurrence of a task id wins; tag snapshots
 * dedupe the same way.
 */
fun mergeBundles(bundles: List<DeletedBundle>): DeletedBundle? {
    if (bundles.isEmpty()) return null
    val tasksById = LinkedHashMap<Long, Task>()
    val tagsByTask = LinkedHashMap<Long, TaskTagSnapshot>()
    for (bundle in bundles) {
        // Replacing a key in a LinkedHashMap keeps its first position, so for tasks [1,2] then
        // [2,3] the result is 1,2,3 with task 2 taken from the second bundle.
        for (task in bundle.tasks) tasksById[task.id] = task
        for (snapshot in bundle.tags) tagsByTask[snapshot.taskId] = snapshot
    }
    val first = bundles.first()
    return DeletedBundle(
        rootId = first.rootId,
        title = if (bundles.size == 1) first.title else "${bundles.size} 项任务",
        tasks = tasksById.values.toList(),
        tags = tagsByTask.values.toList(),
    )
}

/** Monotonic token source for undo prompts. */
private val undoToken = AtomicLong(0)
