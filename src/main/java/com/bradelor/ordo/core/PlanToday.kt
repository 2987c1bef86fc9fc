package com.bradelor.ordo.core

import com.bradelor.ordo.model.Task

/**
 * "今天要做什么？" — triage. Pick a task and dispense it to 今天 / 明天 / 本周 /
 * 暂不安排 by setting its date.
 *
 * Candidate pool: top-level (parentId==0), not done tasks that are overdue, due today,
 * or undated with priority ≤ [UNDATED_PRIORITY_MAX]. A task due after today is excluded.
 */
object PlanToday {

    /** Which candidate bucket a task belongs to at `now`, or null for "not a candidate". Done/subtasks are never candidates. */
    fun bucketOf(task: Task, now: Long): PlanBucket? {
        if (task.done || task.parentId != 0L) return null
        // A dueAt of 0 means undated.
        if (task.dueAt > 0L) {
            val dayStart = Dates.startOfDay(now)
            return when {
                task.dueAt < dayStart -> PlanBucket.OVERDUE
                // Today is the span [dayStart, next dayStart). Later dates return null and are
                // never candidates.
                task.dueAt < Dates.addDays(dayStart, 1) -> PlanBucket.TODAY
                else -> null
            }
        }
        // Undated tasks qualify only when priority is at most UNDATED_PRIORITY_MAX.
        return if (task.priority <= UNDATED_PRIORITY_MAX) PlanBucket.UNDATED else null
    }

    /**
     * Ordering = bucket ascending, then due ascending inside a bucket, then priority,
     * then id as the final tiebreak.
     */
    fun candidates(tasks: List<Task>, now: Long): List<Task> {
        // compareCandidate passes dayStart rather than now. Both fall on the same day, so the
        // buckets match.
        val dayStart = Dates.startOfDay(now)
        return tasks
            .filter { bucketOf(it, now) != null }
            .distinctBy { it.id }
            .sortedWith(Comparator { a, b -> compareCandidate(a, b, dayStart) })
    }

    // Dispensation targets, all day-granular.
    fun today(now: Long): Long = Dates.startOfDay(now)
    /**
     * startOfDay is applied to the result so it lands on a day start.
     */
    fun tomorrow(now: Long): Long = Dates.startOfDay(Dates.addDays(Dates.startOfDay(now), 1))
    /** "This week" = six days after the start of the week containing `now`. */
    fun thisWeek(now: Long): Long = Dates.addDays(Dates.startOfWeek(Dates.startOfDay(now)), 6)

    /** The instant an action writes; [PlanAction.LATER] clears to 0L (= undated). */
    fun dueAt(action: PlanAction, now: Long): Long = when (action) {
        PlanAction.TODAY -> today(now)
        PlanAction.TOMORROW -> tomorrow(now)
        PlanAction.THIS_WEEK -> thisWeek(now)
        PlanAction.LATER -> 0L
    }

    /** Apply an action to a task as an all-day date, bumping updatedAt. */
    fun apply(task: Task, action: PlanAction, now: Long): Task = task.copy(
        dueAt = dueAt(action, now),
        isAllDay = true,
        startAt = 0L,
        updatedAt = now,
    )

    private fun rankOf(bucket: PlanBucket): Int = when (bucket) {
        PlanBucket.OVERDUE -> 0
        PlanBucket.TODAY -> 1
        PlanBucket.UNDATED -> 2
    }

    private fun compareCandidate(a: Task, b: Task, dayStart: Long): Int {
        // Every element passed the filter, so the UNDATED fallback is only a guard.
        val ba = bucketOf(a, dayStart) ?: PlanBucket.UNDATED
        val bb = bucketOf(b, dayStart) ?: PlanBucket.UNDATED
        val ra = rankOf(ba)
        val rb = rankOf(bb)
        if (ra != rb) return ra.compareTo(rb)
        // All undated tasks share dueAt 0, so their order falls through to priority and then id.
        if (a.dueAt != b.dueAt) return a.dueAt.compareTo(b.dueAt)
        if (a.priority != b.priority) return a.priority.compareTo(b.priority)
        return a.id.compareTo(b.id)
    }
}
