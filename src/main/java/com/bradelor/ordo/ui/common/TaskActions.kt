package com.bradelor.ordo.ui.common

import android.content.Context
import android.util.Log
import com.bradelor.ordo.core.DonePatch
import com.bradelor.ordo.core.PlanAction
import com.bradelor.ordo.core.PlanToday
import com.bradelor.ordo.core.Reschedule
import com.bradelor.ordo.core.TaskPatch
import com.bradelor.ordo.core.TimeblockPlan
import com.bradelor.ordo.core.complete
import com.bradelor.ordo.core.normalizeTitleInput
import com.bradelor.ordo.data.OrdoRepository
import com.bradelor.ordo.remind.NagScheduler
import com.bradelor.ordo.remind.ReminderScheduler

/**
 * Per-task mutations together with their reminder + nag syncing, so call
 * sites only declare intent (delete / reschedule / complete) and stay
 * protocol-free.
 */

private const val TAG = "TaskActions"

/**
 * Failure copy shown when a multi-select batch action fails.
 */
const val BATCH_FAILED_TEXT = "操作失败，请重试"

/**
 * One-tap delete with undo: captures the task into a bundle BEFORE deletion so
 * a later [undoLastDelete] can restore it. The delete cascades to subtasks and
 * also clears the tag associations of every deleted row.
 *
 * Returns the toast text the caller should show — null when the id was invalid
 * or no bundle could be captured (the delete still runs in that case).
 */
suspend fun deleteTaskWithUndo(
    context: Context,
    repo: OrdoRepository,
    store: UndoStore,
    id: Long,
): String? {
    // Non-positive ids return before any capture or delete happens.
    if (id <= 0L) return null
    // Capture via the SAME port contract undo restores through.
    val port = RepoUndoPort(repo)
    // Capture has to happen before the delete, because the cascade removes the rows the bundle is
    // read from.
    val bundle = captureBundle(port, id)
    // The delete runs even when capture returned null, so a failed capture still deletes the task,
    // just without an undo entry.
    deleteTaskCascade(context, repo, id)
    if (bundle == null) return null
    store.remember(bundle)
    return deletedToastText(bundle.title)
}

/**
 * Undo the most recent delete: restores the pending bundle through [port] and
 * re-syncs reminder + nag for every restored task.
 *
 * Returns the toast text the caller should show — null when there is nothing
 * pending.
 */
suspend fun undoLastDelete(
    context: Context,
    repo: OrdoRepository,
    port: UndoPort,
    store: UndoStore,
    now: Long,
): String? {
    val bundle = store.take() ?: return null
    restoreBundle(port, bundle, now)
    // Re-arm reminder + nag for each restored entry — the delete cancelled
    // their previous registrations, so undo must put them back.
    for (entity in bundle.tasks) {
        runCatching {
            val result = ReminderScheduler.syncTask(context, entity, now)
            // A skipped sync is expected and is not logged as a failure.
            if (!result.ok && !result.skipped) {
                Log.w(TAG, "undo reminder failed: id=${entity.id} msg=${result.message}")
            }
            // This shares the runCatching with syncTask, so a throw from the sync skips writing
            // the reminder id back.
            repo.setReminderId(entity.id, entity.reminderId)
        }.onFailure { Log.w(TAG, "undo reminder failed: id=${entity.id}", it) }
        // The nag sync has its own runCatching, so a reminder failure still lets the nag re-arm,
        // and one task's failure never stops the loop.
        runCatching { NagScheduler.syncTask(context, repo, entity, now) }
            .onFailure { Log.w(TAG, "undo nag failed: id=${entity.id}", it) }
    }
    return restoredToastText(bundle.title)
}

/**
 * Reschedule ONE task to [dueAt] via [Reschedule.apply] — the same semantics
 * the multi-select batch uses. Syncs the reminder + nag and reports whether the
 * upsert succeeded so the caller can avoid a false success toast.
 */
suspend fun rescheduleTask(
    context: Context,
    repo: OrdoRepository,
    id: Long,
    dueAt: Long,
    now: Long,
): Boolean {
    if (id <= 0L) return false
    val existing = repo.queryById(id) ?: return false
    val newEntity = Reschedule.apply(existing, dueAt, now)
    // A failed upsert returns before any reminder or nag sync, so alarms never get ahead of the
    // stored row.
    if (!repo.upsertFull(newEntity)) return false
    runCatching {
        ReminderScheduler.syncTask(context, newEntity, now)
        repo.setReminderId(newEntity.id, newEntity.reminderId)
    }.onFailure { Log.w(TAG, "reschedule reminder failed: id=${newEntity.id}", it) }
    runCatching { NagScheduler.syncTask(context, repo, newEntity, now) }
        .onFailure { Log.w(TAG, "reschedule nag failed: id=${newEntity.id}", it) }
    // True means the row was written. Reminder and nag failures above are only logged.
    return true
}

/** Renames a task; an invalid id or a title that normalizes to empty is
 *  rejected with false. */
suspend fun renameTaskTitle(
    repo: OrdoRepository,
    id: Long,
    title: String,
    now: Long,
): Boolean {
    if (id <= 0L) return false
    val newTitle = normalizeTitleInput(title)
    if (newTitle.isEmpty()) return false
    return repo.updateTitle(id, newTitle, now)
}

/** Calendar-day reschedule: [dueAt] is the target day. Rejects dueAt ≤ 0 so
 *  this path can never clear the date. */
suspend fun rescheduleTaskToDay(
    context: Context,
    repo: OrdoRepository,
    id: Long,
    dueAt: Long,
    now: Long,
): Boolean {
    if (dueAt <= 0L) return false
    return rescheduleTask(context, repo, id, dueAt, now)
}

/** 规划日核心动词: queryById → [PlanToday.apply] → upsertFull →
 *  success-gated reminder + nag sync. */
suspend fun planTodayTask(
    context: Context,
    repo: OrdoRepository,
    id: Long,
    action: PlanAction,
    now: Long,
): Boolean {
    if (id <= 0L) return false
    val existing = repo.queryById(id) ?: return false
    val newEntity = PlanToday.apply(existing, action, now)
    if (!repo.upsertFull(newEntity)) return false
    runCatching {
        ReminderScheduler.syncTask(context, newEntity, now)
        repo.setReminderId(newEntity.id, newEntity.reminderId)
    }.onFailure { Log.w(TAG, "plan today reminder failed: id=${newEntity.id}", it) }
    runCatching { NagScheduler.syncTask(context, repo, newEntity, now) }
        .onFailure { Log.w(TAG, "plan today nag failed: id=${newEntity.id}", it) }
    return true
}

/** Timeblock drag/resize: writes [plan]'s start_at + due_at onto the task row
 *  (clearing isAllDay), then the same success-gated reminder + nag resync as
 *  [planTodayTask]. A vanished task yields false instead of a crash. */
suspend fun applyTimeblockDrop(
    context: Context,
    repo: OrdoRepository,
    id: Long,
    plan: TimeblockPlan,
    now: Long,
): Boolean {
    if (id <= 0L) return false
    val existing = repo.queryById(id) ?: return false
    val newEntity = existing.copy(
        startAt = plan.startAt,
        dueAt = plan.dueAt,
        isAllDay = false,
        updatedAt = now,
    )
    if (!repo.upsertFull(newEntity)) return false
    runCatching {
        ReminderScheduler.syncTask(context, newEntity, now)
        repo.setReminderId(newEntity.id, newEntity.reminderId)
    }.onFailure { Log.w(TAG, "timeblock reminder failed: id=${newEntity.id}", it) }
    runCatching { NagScheduler.syncTask(context, repo, newEntity, now) }
        .onFailure { Log.w(TAG, "timeblock nag failed: id=${newEntity.id}", it) }
    return true
}

/** AI 复盘建议 应用: 逐条 [TaskPatch] 走与手动 timeblock 拖拽同一条边界
 *  (queryById → copy(start/due/isAllDay) → upsertFull → success-gated sync)。
 *  任务不存在或 upsert 返回 false 时该条计为 skip, 不计入成功。
 *  返回成功条数。 */
suspend fun applyReviewTaskPatches(
    context: Context,
    repo: OrdoRepository,
    patches: List<TaskPatch>,
    now: Long,
): Int {
    // Only patches whose upsert succeeded are counted. Invalid ids, vanished tasks and failed
    // upserts are skipped silently.
    var applied = 0
    for (patch in patches) {
        if (patch.taskId <= 0L) continue
        val existing = repo.queryById(patch.taskId) ?: continue
        val newEntity = existing.copy(
            dueAt = patch.dueAt,
            startAt = patch.startAt,
            isAllDay = patch.isAllDay,
            updatedAt = now,
        )
        if (!repo.upsertFull(newEntity)) continue
        // The count goes up right after the upsert, so a later reminder or nag failure still
        // counts as applied.
        applied++
        runCatching {
            ReminderScheduler.syncTask(context, newEntity, now)
            repo.setReminderId(newEntity.id, newEntity.reminderId)
        }.onFailure { Log.w(TAG, "review reminder failed: id=${newEntity.id}", it) }
        runCatching { NagScheduler.syncTask(context, repo, newEntity, now) }
            .onFailure { Log.w(TAG, "review nag failed: id=${newEntity.id}", it) }
    }
    return applied
}

/** AI 复盘建议 应用: 单条 [DonePatch] 经 [OrdoRepository.setDone] 写入完成状态;
 *  无效 id 直接返回 false。 */
suspend fun writeReviewDonePatch(repo: OrdoRepository, patch: DonePatch): Boolean {
    if (patch.taskId <= 0L) return false
    return repo.setDone(patch.taskId, patch.done, patch.doneAt)
}

/** Applies a reschedule menu choice: Custom is left to the caller and yields an
 *  empty string; a Preset is resolved to a dueAt via [Reschedule.at]; any other
 *  choice clears the date. Returns the toast text. */
suspend fun applyRescheduleChoice(
    context: Context,
    repo: OrdoRepository,
    id: Long,
    choice: TaskMenuChoice,
    now: Long,
): String {
    // Custom returns before the repository is touched, so nothing is written for it.
    if (choice == TaskMenuChoice.Custom) return ""
    // A non-Preset choice reaches rescheduleTask with dueAt 0, which clears the date. That is why
    // this path goes through rescheduleTask and not rescheduleTaskToDay, which rejects 0.
    val dueAt = if (choice is TaskMenuChoice.Preset) Reschedule.at(choice.kind, now) else 0L
    val ok = rescheduleTask(context, repo, id, dueAt, now)
    if (!ok) return "改期失败"
    return if (choice is TaskMenuChoice.Preset) Reschedule.toastText(choice.kind) else "已清除日期"
}

/** Whole-batch delete that still leaves room for one-tap 撤销.
 *
 *  Captures EVERY valid, distinct target pre-delete, deletes each through
 *  [deleteTaskCascade] (subtasks and tag joins included), then remembers one
 *  merged [DeletedBundle] so a single tap restores the batch.
 *
 *  Returns the toast text, or null when [ids] held no valid id or no bundle
 *  could be merged (nothing stacked on undo). */
suspend fun deleteTasksWithUndo(
    context: Context,
    repo: OrdoRepository,
    store: UndoStore,
    ids: List<Long>,
): String? {
    // Filtering comes before de-duplication, so [3, 3, -1, 5] becomes [3, 5] and no id is captured
    // or deleted twice.
    val targets = ids.filter { it > 0L }.distinct()
    if (targets.isEmpty()) return null
    val port = RepoUndoPort(repo)
    // Every target is captured before any is deleted. A target that is a child of another target
    // would otherwise already be gone when its turn came. Targets that fail to capture are dropped
    // here but are still deleted below.
    val bundles = targets.mapNotNull { captureBundle(port, it) }
    for (id in targets) deleteTaskCascade(context, repo, id)
    // By this point the deletes have already run, so a null merge only means nothing goes onto
    // undo.
    val merged = mergeBundles(bundles) ?: return null
    store.remember(merged)
    return deletedToastText(merged.title)
}

/** Whole-batch complete. Only tasks that still exist and are not yet done are
 *  sent into [complete] (so a repeat tap can't double-count). A failed
 *  completion is skipped and the rest of the batch continues. Returns the
 *  number actually completed. */
suspend fun completeTasks(
    repo: OrdoRepository,
    ids: List<Long>,
    now: Long,
): Int {
    var success = 0
    for (id in ids.filter { it > 0L }.distinct()) {
        // A missing task is skipped via the elvis continue and is not counted.
        val alreadyClosed = repo.queryById(id)?.done ?: continue
        if (alreadyClosed) continue
        val outcome = complete(repo, id, now)
        if (!outcome.ok) continue
        success++
    }
    return success
}

/** Whole-batch reschedule to tomorrow via the shared [rescheduleTask]
 *  semantics. Returns the number actually re-dated. */
suspend fun rescheduleTasksTomorrow(
    context: Context,
    repo: OrdoRepository,
    ids: List<Long>,
    now: Long,
): Int {
    // Computed once, so every task in the batch gets the same dueAt even if the loop runs past
    // midnight.
    val dueAt = Reschedule.tomorrow(now)
    var success = 0
    for (id in ids.filter { it > 0L }.distinct()) {
        if (rescheduleTask(context, repo, id, dueAt, now)) success++
    }
    return success
}

/** Batch-complete success copy, kept in one place to change the wording. */
fun batchCompletedText(count: Int): String = "已完成 $count 项"

/** Batch-reschedule-to-tomorrow success copy — same reuse pattern as
 *  [batchCompletedText]. */
fun batchRescheduledText(count: Int): String = "已改到明天 · $count 项"

/** Single-task delete with subtask cleanup: deletes the root and every child,
 *  cancelling their reminders + nag alarms before the row disappears so no
 *  orphan alarm is left behind. Also strips the task_tag rows pointing at the
 *  deleted ids. */
private suspend fun deleteTaskCascade(
    context: Context,
    repo: OrdoRepository,
    id: Long,
) {
    // When there is no row there are no children or alarms to cancel, but the delete and tag
    // cleanup still run for the bare id.
    val entity = repo.queryById(id)
    if (entity == null) {
        // No row found: still issue the delete and clear any tag joins for the id.
        repo.delete(id)
        repo.clearTaskTags(listOf(id))
        return
    }
    val cascadeIds = mutableListOf<Long>()
    val children = repo.queryChildren(entity.id)
    for (child in children) {
        ReminderScheduler.cancel(context, child)
        NagScheduler.stop(context, repo, child)
        repo.delete(child.id)
        cascadeIds += child.id
    }
    ReminderScheduler.cancel(context, entity)
    NagScheduler.stop(context, repo, entity)
    repo.delete(entity.id)
    // The root is added last, after its children, so one clearTaskTags call covers the whole
    // cascade.
    cascadeIds += entity.id
    // Clear the tag joins of every deleted id in one call.
    repo.clearTaskTags(cascadeIds)
}
