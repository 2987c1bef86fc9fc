/*
 * Fixes the debounce delay, in milliseconds, for list screen search.
 */
package com.bradelor.ordo.ui.list

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.core.complete
import com.bradelor.ordo.core.nextDueText
import com.bradelor.ordo.core.tagChipsByTask
import com.bradelor.ordo.data.observeDataChanges
import com.bradelor.ordo.model.CATEGORY_NAME_MAX_LEN
import com.bradelor.ordo.model.CategoryCount
import com.bradelor.ordo.model.ChildStat
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.model.TaskCategory
import com.bradelor.ordo.model.categoryMapOf
import com.bradelor.ordo.model.isValidCategoryName
import com.bradelor.ordo.model.sortTasks
import com.bradelor.ordo.ui.common.TaskMenuChoice
import com.bradelor.ordo.ui.common.TaskUndoHost
import com.bradelor.ordo.ui.common.applyRescheduleChoice
import com.bradelor.ordo.ui.common.deleteTaskWithUndo
import com.bradelor.ordo.ui.common.newUndoPrompt
import com.bradelor.ordo.ui.common.renameTaskTitle
import com.bradelor.ordo.ui.common.undoLastDelete
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

private const val SEARCH_DEBOUNCE_MS = 120L

class ListViewModel(app: Application) : AndroidViewModel(app), TaskUndoHost {

    internal val _state = MutableStateFlow(ListUiState())
    val state: StateFlow<ListUiState> = _state.asStateFlow()
    private var searchJob: Job? = null

    init {
        observeDataChanges { reload() }
    }

    fun reload() {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            runCatching {
                val snapshot = withContext(Dispatchers.IO) { reloadSnapshot(this@ListViewModel) }
                // An open category's tasks are loaded again, as toggleExpand loads them.
                val catKey = _state.value.expandedKey.takeIf { it.startsWith("cat:") }
                val catTasks = catKey?.let { k -> withContext(Dispatchers.IO) { toggleExpandTasks(k.removePrefix("cat:").toLongOrNull() ?: 0L) } }
                _state.update {
                    it.copy(
                        loading = false,
                        error = null,
                        now = snapshot.now,
                        categoryCounts = snapshot.categoryCounts,
                        smartOverdue = snapshot.smartOverdue,
                        smartToday = snapshot.smartToday,
                        smartNoDate = snapshot.smartNoDate,
                        expandedTasks = catTasks?.takeIf { _ -> it.expandedKey == catKey } ?: expandedFromSnapshot(it.expandedKey, snapshot),
                        childStats = snapshot.childStats,
                        tagChips = snapshot.tagChips,
                        categories = snapshot.categories,
                        tick = it.tick + 1,
                    )
                }
                // Runs after every successful reload so open search results reflect the changed
                // data, with no debounce delay.
                refreshSearchNow()
            }.onFailure {
                _state.update { s -> s.copy(loading = false, error = "加载失败，请重试") }
            }
        }
    }

    fun onQueryChange(raw: String) {
        _state.update { it.copy(query = raw) }
        // Cancelling first keeps an older, slower query from overwriting results for the newer
        // text; the 120 ms delay below merges quick keystrokes into one search.
        searchJob?.cancel()
        // Checked after the query is stored, so it sees the new text; when inactive, stale results
        // and the spinner are cleared instead of searching.
        if (!_state.value.searchActive) {
            _state.update { it.copy(searchResults = emptyList(), searching = false) }
            return
        }
        _state.update { it.copy(searching = true) }
        launchSearch(raw, SEARCH_DEBOUNCE_MS)
    }

    fun toggleCategoryEditor() {
        // The typed name is cleared whether the editor opens or closes.
        _state.update { it.copy(creatingCategory = !it.creatingCategory, newCategoryName = "") }
    }

    fun onCategoryNameChange(raw: String) {
        // Input is cut to 12 characters, the same limit the validation message states.
        _state.update { it.copy(newCategoryName = raw.take(CATEGORY_NAME_MAX_LEN)) }
    }

    fun createCategory(rawName: String) {
        if (!isValidCategoryName(rawName)) {
            _state.update { it.copy(toast = "分类名不可为空、最多 12 字且不能重名") }
            return
        }
        viewModelScope.launch {
            val created = withContext(Dispatchers.IO) { createCategoryCreated(rawName) }
            // Null means the repository refused the name even though the local check passed, so
            // the same rule message is shown.
            if (created == null) {
                _state.update { it.copy(toast = "分类名不可为空、最多 12 字且不能重名") }
                return@launch
            }
            _state.update { it.copy(creatingCategory = false, newCategoryName = "", toast = "已新建分类 · ${created.name}") }
            reload()
        }
    }

    fun toggleExpand(key: String) {
        val current = _state.value
        // Tapping the expanded key again collapses it; an empty key means nothing is expanded.
        if (current.expandedKey == key) {
            _state.update { it.copy(expandedKey = "", expandedTasks = emptyList()) }
            return
        }
        _state.update { it.copy(expandedKey = key) }
        if (key.startsWith("cat:")) {
            // A key whose suffix does not parse as a number falls back to category id 0.
            val categoryId = key.removePrefix("cat:").toLongOrNull() ?: 0L
            viewModelScope.launch {
                val tasks = withContext(Dispatchers.IO) { toggleExpandTasks(categoryId) }
                _state.update { if (it.expandedKey == key) it.copy(expandedTasks = tasks) else it }
            }
            return
        }
        // Smart lists are re-sorted from the state already loaded, without touching the
        // repository.
        _state.update { it.copy(expandedTasks = smartListFor(key, current)) }
    }

    fun toggle(id: Long) {
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { toggleResult(id) }
            // A failed completion shows no toast and skips the reload.
            if (!result.ok) return@launch
            _state.update { it.copy(toast = nextDueText(result.nextDueAt, System.currentTimeMillis())) }
            reload()
        }
    }

    fun delete(id: Long) {
        viewModelScope.launch {
            val message = withContext(Dispatchers.IO) { deleteMessage(this@ListViewModel, id) }
            // Without a message no undo prompt is offered, but the list still reloads.
            if (message != null) _state.update { it.copy(undo = newUndoPrompt(message)) }
            reload()
        }
    }

    override fun undoDelete() {
        viewModelScope.launch {
            val message = withContext(Dispatchers.IO) {
                undoLastDelete(getApplication(), ServiceLocator.repo, ServiceLocator.undoPort, ServiceLocator.undoStore, System.currentTimeMillis())
            }
            if (message != null) _state.update { it.copy(toast = message) }
            reload()
        }
    }

    override fun consumeUndo() {
        _state.update { it.copy(undo = null) }
    }

    fun reschedule(id: Long, choice: TaskMenuChoice) {
        // Custom is dropped here with no change and no toast.
        if (choice == TaskMenuChoice.Custom) return
        viewModelScope.launch {
            val now = System.currentTimeMillis()
            val message = withContext(Dispatchers.IO) { rescheduleMessage(this@ListViewModel, id, choice, now) }
            _state.update { it.copy(toast = message) }
            reload()
        }
    }

    fun consumeToast() {
        _state.update { it.copy(toast = null) }
    }

    fun renameTitle(id: Long, title: String) {
        viewModelScope.launch {
            val renamed = withContext(Dispatchers.IO) { renameTitleOk(id, title) }
            if (!renamed) {
                _state.update { it.copy(toast = "改名失败") }
                return@launch
            }
            reload()
        }
    }

    private fun launchSearch(raw: String, delayMs: Long) {
        searchJob = viewModelScope.launch { launchSearch(delayMs, this@ListViewModel, raw) }
    }

    private fun refreshSearchNow() {
        val current = _state.value
        if (!current.searchActive) return
        searchJob?.cancel()
        _state.update { it.copy(searching = true) }
        launchSearch(current.query, 0)
    }

    internal suspend fun loadSnapshot(): Snapshot {
        // One timestamp drives every query below, so overdue, today and the stored now all agree
        // on the same instant.
        val now = System.currentTimeMillis()
        val categoryCounts = ServiceLocator.repo.countByCategory()
        val overdue = ServiceLocator.repo.queryOverdue(now)
        val start = Dates.startOfDay(now)
        val end = Dates.endOfDay(now)
        // Only the today list drops done tasks here; the overdue and no-date lists are used as the
        // repository returns them.
        val rangeTasks = ServiceLocator.repo.queryByRange(start, end).filter { !it.done }
        val nodate = ServiceLocator.repo.queryNoDate()
        val childStats = ServiceLocator.repo.queryChildStats()
        val tags = ServiceLocator.repo.loadAllTaskTags()
        val cats = ServiceLocator.repo.listCategories()
        return Snapshot(
            now = now,
            categoryCounts = categoryCounts,
            smartOverdue = overdue,
            smartToday = sortTasks(rangeTasks),
            smartNoDate = nodate,
            childStats = childStats,
            tagChips = tagChipsByTask(tags),
            categories = categoryMapOf(cats),
        )
    }

    private fun expandedFromSnapshot(key: String, snapshot: Snapshot): List<Task> =
        when {
            // The snapshot holds no per-category tasks: reload() loads an open category's itself.
            key.isEmpty() || key.startsWith("cat:") -> emptyList()
            key == "overdue" -> sortTasks(snapshot.smartOverdue)
            key == "today" -> sortTasks(snapshot.smartToday)
            key == "nodate" -> sortTasks(snapshot.smartNoDate)
            else -> emptyList()
        }

    private fun smartListFor(key: String, state: ListUiState): List<Task> =
        when (key) {
            "overdue" -> sortTasks(state.smartOverdue)
            "today" -> sortTasks(state.smartToday)
            "nodate" -> sortTasks(state.smartNoDate)
            else -> emptyList()
        }

    internal data class Snapshot(
        val now: Long,
        val categoryCounts: List<CategoryCount>,
        val smartOverdue: List<Task>,
        val smartToday: List<Task>,
        val smartNoDate: List<Task>,
        val childStats: List<ChildStat>,
        val tagChips: Map<Long, List<String>>,
        val categories: Map<Long, TaskCategory>,
    )
}
