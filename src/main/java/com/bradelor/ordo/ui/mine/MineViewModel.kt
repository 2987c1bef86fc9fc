/*
 * Holds the Mine screen's state in one StateFlow and rebuilds it from the repository. reload
 * gathers a Snapshot on the IO dispatcher, adds the notification and exact-alarm flags, then
 * rebuilds any open sheet. Sheet actions (toggle, delete, reschedule, undo) run their write on IO
 * and then call refreshAfterWrite, which refreshes only the summary and the open sheet. Category
 * writes set or clear a toast and then reload the category list. Every change goes through
 * _state.update with copy, so fields a call does not name keep their previous values.
 */
package com.bradelor.ordo.ui.mine

import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.HeatStats
import com.bradelor.ordo.core.heatStatsOf
import com.bradelor.ordo.core.heatWindowEnd
import com.bradelor.ordo.core.heatWindowStart
import com.bradelor.ordo.core.sortForListDialog
import com.bradelor.ordo.core.tagChipsByTask
import com.bradelor.ordo.data.observeDataChanges
import com.bradelor.ordo.model.ChildStat
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.model.TaskCategory
import com.bradelor.ordo.model.TaskCounts
import com.bradelor.ordo.model.categoryMapOf
import com.bradelor.ordo.ui.common.TaskMenuChoice
import com.bradelor.ordo.ui.common.TaskUndoHost
import com.bradelor.ordo.ui.common.newUndoPrompt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** “我的”页状态：统计摘要、热力图、权限状态、明细集合弹窗与分类管理(增/改/删)。
 *  VM 只管数据与分类持久化。*/
class MineViewModel(app: Application) : AndroidViewModel(app), TaskUndoHost {
    private val _state = MutableStateFlow(MineUiState())
    val state: StateFlow<MineUiState> = _state.asStateFlow()

    init {
        // Registers reload as the data-change callback; the init block itself never calls reload
        // directly.
        observeDataChanges { reload() }
    }

    fun reload() {
        viewModelScope.launch {
            // Sets the loading flag and clears the old error, but keeps the previous data in place
            // until the new snapshot arrives.
            _state.update { it.copy(loading = true, error = null) }
            try {
                // Destructuring is positional over Snapshot's six components, so reordering
                // Snapshot's fields changes what each name receives here.
                val (summary, heat, categories, categoryMap, child, tags) =
                    withContext(Dispatchers.IO) { loadSnapshot() }
                // Both permission checks run back on the calling dispatcher after the IO work has
                // finished.
                val notifEnabled = NotificationManagerCompat.from(getApplication())
                    .areNotificationsEnabled()
                val exactAlarm = canScheduleExactAlarm()
                _state.update {
                    it.copy(
                        loading = false, error = null, summary = summary, heat = heat,
                        notifyEnabled = notifEnabled, exactAlarmEnabled = exactAlarm,
                        categories = categories, categoryMap = categoryMap, childStats = child,
                        tagChips = tags,
                    )
                }
                // Rebuilds an open sheet too, so it matches the freshly loaded data.
                refreshSheet()
            } catch (e: Throwable) {
                // Any failure in the try block ends loading with a fixed message; summary, heat
                // and the other fields keep their old values.
                _state.update { it.copy(loading = false, error = "加载失败，请重试") }
            }
        }
    }

    /**
     * Rereads only the two permission flags without querying the repository.
     */
    fun refreshPermissions() {
        val notif = NotificationManagerCompat.from(getApplication()).areNotificationsEnabled()
        val exact = canScheduleExactAlarm()
        _state.update {
            it.copy(notifyEnabled = notif, exactAlarmEnabled = exact)
        }
    }

    /* ---- 明细集合弹窗 ---- */

    fun openSheet(kind: MineSheetKind) {
        viewModelScope.launch {
            // The new sheet replaces whatever sheet was open before.
            val sheet = withContext(Dispatchers.IO) { buildSheet(kind) }
            _state.update { it.copy(sheet = sheet) }
        }
    }

    fun closeSheet() = _state.update { it.copy(sheet = null) }

    fun toggleSheetTask(id: Long) {
        viewModelScope.launch {
            // A result that is not ok returns early, with no refresh and no toast.
            if (!withContext(Dispatchers.IO) { toggleSheetTaskResult(id) }.ok) return@launch
            refreshAfterWrite()
        }
    }

    fun deleteSheetTask(id: Long) {
        viewModelScope.launch {
            // A non-null message becomes an undo prompt; refreshAfterWrite runs whether or not a
            // message came back.
            withContext(Dispatchers.IO) { deleteSheetTaskMessage(this@MineViewModel, id) }?.let {
                _state.update { s -> s.copy(undo = newUndoPrompt(it)) }
            }; refreshAfterWrite()
        }
    }

    fun rescheduleSheetTask(
        id: Long,
        choice: TaskMenuChoice,
    ) {
        // Custom performs no write here and returns early.
        if (choice == TaskMenuChoice.Custom) return
        viewModelScope.launch {
            // The time is captured before switching to IO, so the reschedule is computed from the
            // moment of the call.
            val now = System.currentTimeMillis()
            val message = withContext(Dispatchers.IO) {
                rescheduleSheetTaskMessage(this@MineViewModel, id, choice, now)
            }
            // The toast is set even when message is null, which clears any pending toast.
            _state.update {
                it.copy(
                    toast = message,
                )
            }
            refreshAfterWrite()
        }
    }

    override fun undoDelete() {
        viewModelScope.launch {
            // A non-null message from the undo becomes a toast; the refresh runs in every case.
            withContext(Dispatchers.IO) { UndoDeleteMessage(this@MineViewModel)() }?.let { msg ->
                _state.update { it.copy(toast = msg) }
            }; refreshAfterWrite()
        }
    }

    override fun consumeUndo() = _state.update { it.copy(undo = null) }

    internal suspend fun buildSheet(kind: MineSheetKind): MineSheet =
        with(ServiceLocator.repo) {
            // The overdue list is computed against the time at which the sheet is built, so
            // rebuilding it can add newly overdue tasks.
            if (kind == MineSheetKind.OVERDUE) {
                MineSheet(
                    kind,
                    "逾期任务",
                    "已过截止时间且未完成",
                    sortForListDialog(
                        queryOverdue(
                            System.currentTimeMillis(),
                        ),
                    ),
                )
            } else {
                // Keeps only tasks whose parentId is 0; DONE additionally keeps only finished
                // ones, while ALL keeps both done and open tasks.
                val items = queryAllForExport().filter { it.parentId == 0L }
                    .let { if (kind == MineSheetKind.DONE) it.filter(Task::done) else it }
                MineSheet(
                    kind,
                    if (kind == MineSheetKind.DONE) "已完成" else "全部任务",
                    if (kind == MineSheetKind.DONE) "按完成时间倒序" else "按截止时间排序，已完成垫底",
                    sortForListDialog(items),
                )
            }
        }

    /**
     * Heat map, child stats and tag chips are not refreshed here; they wait for the next reload.
     */
    private suspend fun refreshAfterWrite() {
        val summary = withContext(Dispatchers.IO) {
            ServiceLocator.repo.countSummary(System.currentTimeMillis())
        }
        _state.update {
            it.copy(summary = summary)
        }
        refreshSheet()
    }

    /** 写操作后按当前弹窗种类重建明细集合(集合是打开时的快照,不会自行刷新)。 */
    private suspend fun refreshSheet() {
        // This does nothing when no sheet is open.
        val current = _state.value.sheet ?: return
        val kind = current.kind
        val sheet = withContext(Dispatchers.IO) { buildSheet(kind) }
        // If the user closed the sheet or switched to another kind while this one was being
        // rebuilt, the result is dropped. For example, with DONE open, a write starts a rebuild,
        // and the user opens OVERDUE before it finishes; the state keeps OVERDUE.
        _state.update {
            if (it.sheet?.kind == kind) it.copy(sheet = sheet) else it
        }
    }

    /* ---- 分类增删改 ---- */

    fun createCategory(rawName: String) {
        viewModelScope.launch {
            // A null result selects the failure message; a non-null result clears the toast.
            val created = withContext(Dispatchers.IO) { createCategoryCreated(rawName) }
            _state.update {
                it.copy(
                    toast =
                        if (created ==
                            null
                        ) {
                            "分类名不可为空、最多 12 字且不能重名"
                        } else {
                            null
                        },
                )
            }
            // The category list is reloaded even after a failed create.
            reloadCategories()
        }
    }

    fun renameCategory(
        id: Long,
        rawName: String,
    ) {
        viewModelScope.launch {
            // A false result yields the rename failure toast; the list is still reloaded
            // afterwards.
            val ok = withContext(Dispatchers.IO) { renameCategoryOk(id, rawName) }
            _state.update {
                it.copy(
                    toast = if (ok) {
                        null
                    } else {
                        "改名失败：名字为空、超长或与其它分类重复"
                    },
                )
            }
            reloadCategories()
        }
    }

    fun deleteCategory(id: Long) {
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) { deleteCategoryOk(id) }
            // Delete success clears the toast and failure shows a retry message; either way, the
            // category list is then reloaded.
            _state.update { it.copy(toast = if (ok) null else "删除失败，请重试") }
            reloadCategories()
        }
    }

    fun consumeToast() = _state.update { it.copy(toast = null) }

    private suspend fun reloadCategories() {
        val cats = withContext(Dispatchers.IO) { ServiceLocator.repo.listCategories() }
        // categoryMap is rebuilt from the same list, so the list and the map stay consistent.
        _state.update { it.copy(categories = cats, categoryMap = categoryMapOf(cats)) }
    }

    internal data class Snapshot(
        val summary: TaskCounts,
        val heat: HeatStats,
        val categories: List<TaskCategory>,
        val categoryMap: Map<Long, TaskCategory>,
        val childStats: List<ChildStat>,
        val tagChips: Map<Long, List<String>>,
    )

    internal suspend fun loadSnapshot(): Snapshot {
        /**
         * One timestamp feeds both the summary counts and the heat-map window, so they describe
         * the same moment.
         */
        val now = System.currentTimeMillis()
        val summary = with(ServiceLocator.repo) { countSummary(now) }
        val done = ServiceLocator.repo.queryDoneBetween(
            heatWindowStart(now),
            heatWindowEnd(now),
        )
        val categories = ServiceLocator.repo.listCategories()
        val childStats = ServiceLocator.repo.queryChildStats()
        val tags = ServiceLocator.repo.loadAllTaskTags()
        return Snapshot(
            summary,
            heatStatsOf(
                done,
                now,
            ),
            categories,
            categoryMapOf(categories),
            childStats,
            tagChipsByTask(tags),
        )
    }

    /**
     * Before Android 12 (S), exact alarms are reported as allowed; from S on, a missing
     * AlarmManager counts as not allowed.
     */
    private fun canScheduleExactAlarm(): Boolean =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            true
        } else {
            (getApplication<Application>().getSystemService(Context.ALARM_SERVICE) as? AlarmManager)
                ?.canScheduleExactAlarms() ?: false
        }
}
