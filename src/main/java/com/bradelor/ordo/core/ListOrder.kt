/*
 * Orders tasks for the list dialog by splitting them into undone and done groups. Each group is
 * sorted with its own comparator, and the result lists every undone task before any done one.
 */
package com.bradelor.ordo.core

import com.bradelor.ordo.model.Task
import com.bradelor.ordo.model.compareTask

fun sortForListDialog(tasks: List<Task>): List<Task> {
    val undone = ArrayList<Task>(tasks.size)
    val done = ArrayList<Task>(tasks.size)
    for (t in tasks) if (t.done) done.add(t) else undone.add(t)

    undone.sortWith { a, b -> compareUndone(a, b) }
    done.sortWith { a, b -> compareDone(a, b) }

    val out = ArrayList<Task>(tasks.size)
    out.addAll(undone)
    out.addAll(done)
    return out
}

/** Undone tasks with a due date come first; tasks without one go last. */
private fun compareUndone(a: Task, b: Task): Int {
    // A dueAt of zero or less counts as no due date, so a task with dueAt 0 sorts after one with
    // dueAt 5000.
    val aNd = a.dueAt <= 0L
    val bNd = b.dueAt <= 0L
    return when {
        aNd && bNd -> compareTask(a, b)
        aNd -> +1
        bNd -> -1
        else -> compareTask(a, b)
    }
}

/** Most recently done first. */
private fun compareDone(a: Task, b: Task): Int {
    // Compares b before a, so doneAt 200 sorts ahead of 100; equal times fall back to compareTask.
    if (a.doneAt != b.doneAt) return b.doneAt.compareTo(a.doneAt)
    return compareTask(a, b)
}
