/*
 * Holds the state for managing, picking and saving templates as a single StateFlow of
 * TemplateUiState that the UI observes. start must run first: it resets the state, picks the mode
 * and loads either the template rows or the source task. Each action reads or writes through the
 * repository on Dispatchers.IO inside viewModelScope, then folds the result back in with update.
 * The toast and finished fields are one-shot signals that stay set until consumeToast or
 * consumeFinished clears them.
 */
package com.bradelor.ordo.ui.tpl

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.core.TemplatePayload
import com.bradelor.ordo.core.buildPayload
import com.bradelor.ordo.core.canSaveTemplate
import com.bradelor.ordo.core.defaultTemplateName
import com.bradelor.ordo.core.nodeFromTask
import com.bradelor.ordo.core.normalizeTemplateName
import com.bradelor.ordo.core.templateSummary
import com.bradelor.ordo.data.TemplateRepository
import com.bradelor.ordo.model.Task

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 模板管理 / 应用 / 保存 的状态宿主。
 *
 * 三种模式：
 * - manage：维护模板（重命名 / 删除 / 排序 / 应用）
 * - pick：选择模板并应用
 * - save：把任务保存成模板
 */
class TemplateViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Wraps ServiceLocator.repo for template operations, while loadSource and buildPreview query
     * ServiceLocator.repo directly.
     */
    private val templates = TemplateRepository(ServiceLocator.repo)

    private val _state = MutableStateFlow(TemplateUiState())
    val state: StateFlow<TemplateUiState> = _state.asStateFlow()

    /** 初始化模式；save 模式同时加载源任务摘要与默认命名。 */
    fun start(mode: String, srcId: Long) {
        // Any unrecognised mode string falls back to "manage", so "edit" or an empty string opens
        // the manage view.
        val m = when (mode) {
            "pick" -> "pick"
            "save" -> "save"
            else -> "manage"
        }
        // Replaces the whole state rather than copying it, so rows, names and pending toasts from
        // an earlier mode are dropped.
        _state.value = TemplateUiState(mode = m, loading = true, srcId = srcId)
        if (m == "save") loadSource(srcId) else loadRows()
    }

    /** 加载（或刷新）模板列表。 */
    fun loadRows() {
        viewModelScope.launch {
            val rows = withContext(Dispatchers.IO) { templates.rowViews() }
            _state.update {
                // tick grows by one on every load, so a refresh emits a distinct state even when
                // rows are unchanged. Resetting editingId to 0 also ends any rename in progress.
                it.copy(loading = false, rows = rows, tick = it.tick + 1, editingId = 0L, editingName = "")
            }
        }
    }

    /** 消费一次性提示。 */
    fun consumeToast() = _state.update { it.copy(toast = null) }

    /** 消费一次性完成标志。 */
    fun consumeFinished() = _state.update { it.copy(finished = false) }

    fun setSaveName(value: String) = _state.update { it.copy(saveName = value) }

    // === save 模式 ===

    /** 加载被保存任务的摘要与默认命名。 */
    private fun loadSource(srcId: Long) {
        viewModelScope.launch {
            val task = withContext(Dispatchers.IO) { ServiceLocator.repo.queryById(srcId) }
            if (task == null) {
                // A missing task only ends loading with a toast, so saveName stays empty and
                // previewSummary keeps its initial value.
                _state.update { it.copy(loading = false, toast = "任务不存在") }
                return@launch
            }
            // 构造预览骨架以计算摘要
            val payload = withContext(Dispatchers.IO) { buildPreview(task) }
            _state.update {
                it.copy(
                    loading = false,
                    saveName = defaultTemplateName(task.title),
                    previewSummary = templateSummary(payload)
                )
            }
        }
    }

    /** 由源任务及其子任务构造骨架，仅用于计算摘要。 */
    private suspend fun buildPreview(task: Task): TemplatePayload {
        val now = System.currentTimeMillis()
        // Every node is built against the same start of day, and buildPayload receives the raw
        // millisecond time.
        val today = Dates.startOfDay(now)
        val root = nodeFromTask(task, ServiceLocator.repo.listTagNames(task.id), today)
        // Each child from queryChildren is converted with its own tag names. The resulting list
        // becomes the payload's descendants under the root node.
        val desc = ServiceLocator.repo.queryChildren(task.id).map { child ->
            nodeFromTask(child, ServiceLocator.repo.listTagNames(child.id), today)
        }
        return buildPayload(root, desc, now)
    }

    /** 保存模板；失败保持当前模式以便重试。 */
    fun save() {
        val cur = _state.value
        // cur is captured before the coroutine starts, so the name and srcId saved are the ones
        // present at the moment save was called.
        if (cur.busy) return
        viewModelScope.launch {
            _state.update { it.copy(busy = true) }
            val count = withContext(Dispatchers.IO) { templates.countTemplates() }
            // An empty string from canSaveTemplate means saving is allowed. Any other string is
            // shown as the toast and aborts the save.
            val guard = canSaveTemplate(0L, count, cur.saveName)
            if (guard.isNotEmpty()) {
                _state.update { it.copy(busy = false, toast = guard) }
                return@launch
            }
            val result = withContext(Dispatchers.IO) {
                templates.createFromTask(cur.srcId, cur.saveName, System.currentTimeMillis())
            }
            // finished is set only on success. On failure the mode is unchanged, so the user can
            // edit the name and retry.
            _state.update { it.copy(busy = false, toast = result.message, finished = result.ok) }
        }
    }

    // === manage / pick 模式 ===

    fun startEdit(id: Long, name: String) = _state.update { it.copy(editingId = id, editingName = name) }

    fun setEditingName(value: String) = _state.update { it.copy(editingName = value) }

    fun cancelEdit() = _state.update { it.copy(editingId = 0L, editingName = "") }

    fun confirmRename() {
        val cur = _state.value
        val id = cur.editingId
        val name = cur.editingName
        // An id of 0 or below means no edit is active, since cancelEdit and loadRows both reset it
        // to 0.
        if (id <= 0L) return
        // The blank check runs on the normalized name, but the raw name is what is passed to
        // rename.
        if (normalizeTemplateName(name).isEmpty()) {
            _state.update { it.copy(toast = "请填写模板名称") }
            return
        }
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) {
                templates.rename(id, name, System.currentTimeMillis())
            }
            // A successful rename reloads the rows, which also clears the editing fields.
            if (ok) loadRows() else _state.update { it.copy(toast = "改名失败") }
        }
    }

    fun remove(id: Long) {
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) { templates.remove(id) }
            if (ok) loadRows() else _state.update { it.copy(toast = "删除失败") }
        }
    }

    fun move(id: Long, delta: Int) {
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) {
                templates.move(id, delta, System.currentTimeMillis())
            }
            // On success the list is reloaded, so the displayed order comes from the repository.
            if (ok) loadRows() else _state.update { it.copy(toast = "排序失败") }
        }
    }

    /** 应用模板；成功则标记 finished，失败则刷新列表。 */
    fun use(id: Long) {
        if (_state.value.busy) return
        viewModelScope.launch {
            _state.update { it.copy(busy = true) }
            val result = withContext(Dispatchers.IO) {
                templates.instantiate(id, System.currentTimeMillis(), getApplication<Application>())
            }
            _state.update { it.copy(busy = false, toast = result.message) }
            // The toast carries result.message in both cases. Success raises finished, while
            // failure reloads the list.
            if (result.ok) _state.update { it.copy(finished = true) } else loadRows()
        }
    }
}
