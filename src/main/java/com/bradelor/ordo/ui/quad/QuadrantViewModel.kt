/*
 * Backs the four-quadrant screen: load() fills a QuadrantUiState with every task from the
 * repository, and applyDrop() moves one dragged task to the priority and due time that a
 * QuadrantDropPlan carries. Both applyDrop() and undo() re-read the task on the IO dispatcher,
 * then share writeTask(). writeTask() patches the in-memory list first, persists the change, and
 * resyncs the reminder only when the due time changed. The single undoRecord field links these
 * calls: a successful drop stores the pre-drop snapshot, and undo(), dismissUndo() and
 * toggleShowDone() clear it.
 */
package com.bradelor.ordo.ui.quad

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.QuadrantDropPlan
import com.bradelor.ordo.core.QuadrantUndoRecord
import com.bradelor.ordo.core.quadrantUndoLabel
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.remind.ReminderScheduler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 四象限 VM。
 *
 * 职责：
 * 1) load() 加载 queryAll 快照；
 * 2) applyDrop(plan)：跨象限拖放——更新任务；dueAt/isAllDay 变化时重新同步提醒并写回 reminderId；生成撤销记录；
 * 3) undo()：恢复拖放前 priority + dueAt/isAllDay；
 * 4) toggleShowDone()：切换已完成区，并清空撤销记录。
 */
class QuadrantViewModel(app: Application) : AndroidViewModel(app) {

    private val _state = MutableStateFlow(QuadrantUiState())
    val state: StateFlow<QuadrantUiState> = _state.asStateFlow()

    /** 拖放前快照，供撤销恢复用。 */
    private var undoRecord: QuadrantUndoRecord? = null

    fun load() {
        viewModelScope.launch {
            // Taken before the query, so now marks when the read started.
            val now = System.currentTimeMillis()
            val tasks = withContext(Dispatchers.IO) { ServiceLocator.repo.queryAll() }
            // Bumping tick makes each reload emit a distinct state even when the task list
            // compares equal to the previous one.
            _state.update { it.copy(tasks = tasks, loading = false, now = now, tick = it.tick + 1) }
        }
    }

    /** 切换已完成区展开/折叠；同时清空撤销记录。 */
    fun toggleShowDone() {
        _state.update { it.copy(showDone = !it.showDone, undoVisible = false, undoText = "") }
        undoRecord = null
    }

    /** UI 关闭撤销条回调。 */
    fun dismissUndo() {
        undoRecord = null
        _state.update { it.copy(undoVisible = false, undoText = "") }
    }

    /** UI 已弹出 toast 后清空。 */
    fun consumeToast() {
        _state.update { it.copy(toast = null) }
    }

    /**
     * 拖放落点 → 应用 [plan]。
     *
     * @param taskId 被拖卡片 id
     * @param plan 落点计划；[QuadrantDropPlan.valid] 为 false 时忽略
     */
    fun applyDrop(taskId: Long, plan: QuadrantDropPlan) {
        if (!plan.valid) return

        val now = System.currentTimeMillis()
        // The label is built from the time of the drop, before the coroutine starts, so it does
        // not depend on how long the query takes.
        val label = quadrantUndoLabel(plan, now)

        viewModelScope.launch {
            val task = withContext(Dispatchers.IO) { ServiceLocator.repo.queryById(taskId) }
            if (task == null) {
                // 拖放时 task 已被删除
                _state.update { it.copy(toast = "任务已删除") }
                load()
                return@launch
            }
            // 重复任务拖放 → 阻止 + toast
            if (task.repeatRule != "") {
                _state.update { it.copy(toast = "重复任务请按系列修改") }
                return@launch
            }

            // 整体快照（含 priority/dueAt/isAllDay）——撤销恢复用
            val record = QuadrantUndoRecord(
                taskId = task.id,
                fromPriority = task.priority,
                fromDueAt = task.dueAt,
                fromIsAllDay = task.isAllDay,
            )

            writeTask(
                task = task,
                targetPriority = plan.priority,
                targetDueAt = plan.dueAt,
                targetIsAllDay = plan.isAllDay,
                now = now,
                record = record,
                label = label,
            )
        }
    }

    /** 执行撤销：恢复拖放前 priority + dueAt/isAllDay。 */
    fun undo() {
        // The record is captured once here, so a later drop that replaces undoRecord does not
        // change which snapshot this call restores.
        val rec = undoRecord ?: return
        val now = System.currentTimeMillis()
        viewModelScope.launch {
            val task = withContext(Dispatchers.IO) { ServiceLocator.repo.queryById(rec.taskId) }
            if (task == null) {
                dismissUndo()
                _state.update { it.copy(toast = "任务已删除") }
                load()
                return@launch
            }
            writeTask(
                task = task,
                targetPriority = rec.fromPriority,
                targetDueAt = rec.fromDueAt,
                targetIsAllDay = rec.fromIsAllDay,
                now = now,
                record = null, // 撤销后不挂再撤销条
                label = "",
            )
        }
    }

    /**
     * 更新任务 + reminderId 同步。
     *
     * [record] == null（撤销路径）：不挂撤销条。
     * [record] != null（拖放路径）：挂撤销条。
     */
    private suspend fun writeTask(
        task: Task,
        targetPriority: Int,
        targetDueAt: Long,
        targetIsAllDay: Boolean,
        now: Long,
        record: QuadrantUndoRecord?,
        label: String,
    ) {
        // The comparison is made against the freshly read task, not the plan. For example, if
        // dueAt stays 1000 but isAllDay goes from false to true, this is true and the reminder is
        // resynced; a priority-only move leaves it false.
        val dueAtChanged = targetDueAt != task.dueAt || targetIsAllDay != task.isAllDay
        val updated = task.copy(
            priority = targetPriority,
            dueAt = targetDueAt,
            isAllDay = targetIsAllDay,
            updatedAt = now,
        )

        // 立即反映本地 UI
        _state.update { it.copy(
            tasks = it.tasks.replaceTask(updated),
            tick = it.tick + 1,
        ) }

        // 更新任务
        val ok = withContext(Dispatchers.IO) { ServiceLocator.repo.update(updated) }
        // The list was already patched before the write. On failure, load() rereads the store so
        // the optimistic edit is replaced, and the undo state is left as it was.
        if (!ok) {
            _state.update { it.copy(toast = "调整失败，请重试") }
            load()
            return
        }

        // dueAt/isAllDay 变化 → 重新同步提醒，成功后写回 reminderId
        if (dueAtChanged) {
            withContext(Dispatchers.IO) {
                val result = ReminderScheduler.syncTask(getApplication(), updated, now)
                if (result.ok) {
                    // The reminder id is written back only when syncTask reports ok.
                    ServiceLocator.repo.setReminderId(updated.id, updated.reminderId)
                }
            }
        }

        // Undo passes null, so dismissUndo() clears both the record and the bar, leaving nothing
        // to undo a second time.
        if (record == null) {
            // 撤销路径：不挂撤销条
            dismissUndo()
        } else {
            undoRecord = record
            _state.update { it.copy(undoVisible = true, undoText = label) }
        }
    }

    // ===== Helper =====

    private fun List<Task>.replaceTask(task: Task): List<Task> =
        map { if (it.id == task.id) task else it }
}
