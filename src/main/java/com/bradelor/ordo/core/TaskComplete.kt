/*
 * Toggles a task's done flag, then brings its reminder alarm and nag into line with the new state.
 * When a root task with a repeat rule is marked done, it also inserts the next instance with
 * copied fields, its own alarm and the source's tags. Only a missing task or a failed setDone
 * return a failing result. Later alarm failures are logged and their task ids are collected in
 * warnings, while nag and tag failures are only logged.
 */
package com.bradelor.ordo.core

import android.util.Log

import com.bradelor.ordo.data.OrdoRepository
import com.bradelor.ordo.model.createEmptyTask
import com.bradelor.ordo.remind.NagScheduler
import com.bradelor.ordo.remind.ReminderScheduler

private const val TAG = "[TaskComplete]"

/**
 * Complete/undo use case:
 * 1. Read current task.
 * 2. Toggle `done`.
 * 3. Reload and mirror done-state into alarm + persistent nag.
 * 4. Generate the next instance for repeat groups.
 */
suspend fun complete(
    repo: OrdoRepository,
    id: Long,
    now: Long,
): CompleteResult {
    val before = repo.queryById(id) ?: return fail("not found")
    // Taken before the toggle, so the result reports a repeat rule even when the call undoes a
    // completion.
    val hadRepeat = before.repeatRule.isNotEmpty()
    val newDone = !before.done

    // Step 1: update done state.
    val ok = repo.setDone(id, newDone, now)
    if (!ok) return fail("setDone failed")

    // Reloaded so scheduling sees the stored state; if it is gone, the toggle stays and the result
    // is still ok with "reload failed".
    val afterToggle = repo.queryById(id)
        ?: return reloadFailed(newDone, hadRepeat)

    val warnings = mutableListOf<Long>()

    // Step 2: alarm (never rollback on failure).
    try {
        val alarmRes = ReminderScheduler.syncTask(afterToggle, now = now)
        if (!alarmRes.ok) {
            Log.w(TAG, "reminder sync failed: id=${afterToggle.id} msg=${alarmRes.message}")
            warnings.add(afterToggle.id)
        }
        // Persists the reminderId held on the task after the sync call, even when the sync
        // reported failure; it is skipped only if the sync throws.
        repo.setReminderId(afterToggle.id, afterToggle.reminderId)
    } catch (t: Throwable) {
        Log.w(TAG, "reminder sync failed: id=${afterToggle.id}", t)
        warnings.add(afterToggle.id)
    }

    try {
        // A done task has its nag stopped and an undone one is resynced; a failure here never adds
        // to warnings.
        if (afterToggle.done) {
            NagScheduler.stop(repo, afterToggle)
        } else {
            NagScheduler.syncTask(repo, afterToggle, now = now)
        }
    } catch (t: Throwable) {
        Log.w(TAG, "nag sync failed: id=${afterToggle.id}", t)
    }

    // Step 3: repeat handling; repeat only applies to group roots.
    var nextInstanceId = 0L
    var nextInstanceDueAt = 0L
    // Undoing a completed repeat task (newDone false) or finishing a child task (parentId not 0)
    // creates no new instance.
    if (newDone && afterToggle.parentId == 0L && afterToggle.repeatRule.isNotEmpty()) {
        val nextAt = nextDue(afterToggle, now)
        // A non-positive nextDue means no further occurrence, so nothing is inserted and both
        // result fields stay 0.
        if (nextAt > 0) {
            val next = createEmptyTask(now).apply {
                title = afterToggle.title
                note = afterToggle.note
                dueAt = nextAt
                isAllDay = afterToggle.isAllDay
                remindMinutes = afterToggle.remindMinutes
                nagMinutes = afterToggle.nagMinutes
                priority = afterToggle.priority
                category = afterToggle.category
                repeatRule = afterToggle.repeatRule
            }
            val newId = repo.insert(next)
            // An id of 0 or less skips the alarm and tag steps.
            if (newId > 0) {
                nextInstanceId = newId
                nextInstanceDueAt = nextAt
                next.id = newId
                // Alarm for the new instance.
                if (next.remindMinutes >= 0) {
                    try {
                        val r = ReminderScheduler.syncTask(next, now = now)
                        if (!r.ok) {
                            Log.w(TAG, "next instance reminder failed: id=$newId msg=${r.message}")
                            warnings.add(newId)
                        }
                        repo.setReminderId(next.id, next.reminderId)
                    } catch (t: Throwable) {
                        Log.w(TAG, "next instance reminder failed: id=$newId", t)
                        warnings.add(newId)
                    }
                }
                try {
                    repo.copyTaskTags(afterToggle.id, newId, now)
                } catch (t: Throwable) {
                    Log.w(TAG, "copy tags failed: src=${afterToggle.id} dst=$newId", t)
                }
            }
        }
    }

    // Message is empty on success; warnings may hold the ids of both the toggled task and the new
    // instance.
    return CompleteResult(
        true,
        newDone,
        nextInstanceDueAt,
        nextInstanceId,
        "",
        hadRepeat,
        warnings,
    )
}

private fun fail(message: String): CompleteResult =
    CompleteResult(false, false, 0L, 0L, message, false, emptyList())

private fun reloadFailed(done: Boolean, wasRepeat: Boolean): CompleteResult =
    CompleteResult(true, done, 0L, 0L, "reload failed", wasRepeat, emptyList())

/**
 * Null when nextDueAt is 0, as when no instance was created; otherwise a fixed prefix plus the
 * friendly date.
 */
fun nextDueText(nextDueAt: Long, now: Long): String? =
    if (nextDueAt > 0) "下一次 · ${Dates.formatFriendly(nextDueAt, now)}" else null
