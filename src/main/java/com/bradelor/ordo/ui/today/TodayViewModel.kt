/*
 * Drives the Today screen through one StateFlow of TodayUiState, which reload() refills from a
 * snapshot loaded on the IO dispatcher and applied in a single update. reload() runs again
 * whenever observeDataChanges fires, and after most writes this class makes. User actions do their
 * repository work off the main thread, then post a toast or undo prompt. These actions are quick
 * add, toggle, delete and undo, reschedule, rename, timeblock drops, batch actions in select mode,
 * and the plan-today sheet. The plan-today sheet keeps its own queue and cursor in the same state,
 * and each successful pick moves the cursor one task forward.
 */
package com.bradelor.ordo.ui.today

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.core.DayGroup
import com.bradelor.ordo.core.HomeTiles
import com.bradelor.ordo.core.PlanAction
import com.bradelor.ordo.core.PlanToday
import com.bradelor.ordo.core.TimeblockPlan
import com.bradelor.ordo.core.buildHomeTiles
import com.bradelor.ordo.core.buildItems
import com.bradelor.ordo.core.nextDueText
import com.bradelor.ordo.core.parseQuickAdd
import com.bradelor.ordo.core.parseTagTokens
import com.bradelor.ordo.core.planQuickAddBlock
import com.bradelor.ordo.core.planToastText
import com.bradelor.ordo.core.stripTagTokens
import com.bradelor.ordo.core.tagChipsByTask
import com.bradelor.ordo.data.AnniversaryRepository
import com.bradelor.ordo.data.observeDataChanges
import com.bradelor.ordo.model.ChildStat
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.model.TaskCategory
import com.bradelor.ordo.model.categoryMapOf
import com.bradelor.ordo.model.createEmptyTask
import com.bradelor.ordo.model.sortTasks
import com.bradelor.ordo.ui.common.TaskMenuChoice
import com.bradelor.ordo.ui.common.TaskUndoHost
import com.bradelor.ordo.ui.common.batchCompletedText
import com.bradelor.ordo.ui.common.batchRescheduledText
import com.bradelor.ordo.ui.common.newUndoPrompt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 今天：周历条 + 单日任务视图。
 * 实现 [TaskUndoHost] 提供删除撤销。
 */
class TodayViewModel(app: Application) : AndroidViewModel(app),
    TaskUndoHost {

    /**
     * Every change goes through update with copy, so each coroutine applies its change to the
     * latest value and does not overwrite fields set by another.
     */
    internal val _state = MutableStateFlow(TodayUiState())
    val state: StateFlow<TodayUiState> = _state.asStateFlow()

    init {
        // 数据变更自动刷新
        observeDataChanges { reload() }
    }

    fun reload() {
        viewModelScope.launch {
            // 骨架先显，数据后续
            _state.update { it.copy(loading = true, error = null) }
            // Any exception from the snapshot load ends in onFailure, which clears loading and
            // sets the error text. The screen does not stay on the skeleton, and data fields from
            // earlier loads are kept.
            runCatching {
                val snap = Dispatchers.IO.let { withContext(it) { reloadSnapshot(this@TodayViewModel) } }
                // selectedDay of 0L means no day has been chosen yet, so the first load selects
                // today and later reloads keep the user's choice. tick goes up on every
                // successful load, even when the data is unchanged.
                _state.update {
                    it.copy(
                        loading = false, error = null, now = snap.now, weekDays = snap.weekDays,
                        selectedDay = if (it.selectedDay == 0L) snap.todayStart else it.selectedDay,
                        groups = snap.groups, blockTasks = snap.blockTasks,
                        childStats = snap.childStats,
                        tagChips = snap.tagChips,
                        categories = snap.categories,
                        tick = it.tick + 1, planCount = snap.planCount,
                        tiles = snap.tiles,
                        reviewedToday = snap.reviewedToday
                    )
                }
            }.onFailure {
                // 失败给错误态，不卡 loading
                _state.update { it.copy(loading = false, error = "加载失败，请重试") }
            }
        }
    }

    /**
     * Dates.startOfDay maps any timestamp within a day to the same selectedDay value, so a tap at
     * any hour selects the same day.
     */
    fun selectDay(dayStart: Long) {
        _state.update { it.copy(selectedDay = Dates.startOfDay(dayStart)) }
    }

    fun updateQuickText(text: String) {
        _state.update { it.copy(quickText = text) }
    }

    /** 落点兜底：选中天，否则今天 */
    private fun quickFallbackDay(): Long {
        // selectedDay stays 0L until the first successful reload, so a quick add before that lands
        // on the start of today.
        val sel = _state.value.selectedDay
        return if (sel > 0L) sel else Dates.startOfDay(System.currentTimeMillis())
    }

    fun submitQuickAdd() {
        val text = _state.value.quickText.trim()
        // The busy flag is only set inside the launched coroutine, so this guard stops a second
        // submit once the first one has started running.
        if (text.isEmpty() || _state.value.quickBusy) return
        viewModelScope.launch {
            _state.update { it.copy(quickBusy = true) }
            val nowMs = System.currentTimeMillis()
            val tagNames = parseTagTokens(text)
            val plain = stripTagTokens(text)
            // Input made only of tag tokens leaves no title after stripping. The add stops here
            // with a toast, and quickText is kept so it can be edited.
            if (plain.isEmpty()) {
                _state.update { it.copy(quickBusy = false, toast = "标签后缺少任务标题") }
                return@launch
            }
            val r = parseQuickAdd(plain, nowMs)
            // 文本里已识别出日期时不用兜底日
            val day = if (r.matched) 0L else quickFallbackDay()
            val task = createEmptyTask(nowMs).apply {
                title = r.title
                dueAt = if (day > 0L) day else r.dueAt
                isAllDay = (day > 0L) || r.isAllDay
            }
            // The block result overwrites startAt, dueAt and isAllDay, and its size comes from the
            // timeblock minutes setting read at submit time.
            val block = planQuickAddBlock(task.dueAt, task.isAllDay, ServiceLocator.settings.timeblockMinutes.value)
            task.startAt = block.startAt
            task.dueAt = block.dueAt
            task.isAllDay = block.isAllDay
            val id = withContext(Dispatchers.IO) { quickAddNewId(task, tagNames, nowMs) }
            // Only a positive id counts as success; otherwise the typed text is kept so the user
            // can retry.
            if (id > 0L) {
                val tagMsg = if (tagNames.isNotEmpty()) " · ${tagNames.size} 个标签" else ""
                // The toast shows the fallback day's date when one was used, otherwise the
                // parser's hint. With two tags it also adds " · 2 个标签".
                val dayLabel = if (day > 0L) Dates.formatDate(day) else r.hint
                _state.update { it.copy(quickText = "", quickBusy = false, toast = "已添加 · $dayLabel$tagMsg") }
                reload()
            } else {
                _state.update { it.copy(quickBusy = false, toast = "添加失败") }
            }
        }
    }

    /** 待办打勾：成功后提示下次到期 */
    fun toggle(id: Long) {
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { toggleResult(id) }
            // A failed toggle ends silently, with no toast and no reload.
            if (!result.ok) return@launch
            // The toast text is built from the next due time the toggle reports, measured against
            // the current clock.
            val dueText = nextDueText(result.nextDueAt, System.currentTimeMillis())
            _state.update { it.copy(toast = dueText) }
            reload()
        }
    }

    /** 删除后给撤销提示 */
    fun delete(id: Long) {
        viewModelScope.launch {
            val msg = withContext(Dispatchers.IO) { deleteMessage(this@TodayViewModel, id) }
            // The reload runs even when no message comes back, so the list matches the repository
            // either way.
            if (msg != null) _state.update { it.copy(undo = newUndoPrompt(msg)) }
            reload()
        }
    }

    /** 撤销删除 */
    override fun undoDelete() {
        viewModelScope.launch {
            val msg = withContext(Dispatchers.IO) { undoDeleteMessage() }
            if (msg != null) _state.update { it.copy(toast = msg) }
            reload()
        }
    }

    /**
     * Clears the prompt once the UI has shown it, so the same undo is not offered twice; the
     * deleted data is not touched here.
     */
    override fun consumeUndo() {
        _state.update { it.copy(undo = null) }
    }

    /** 行尾菜单快移；自定义日期不经此分支 */
    fun reschedule(id: Long, choice: TaskMenuChoice) {
        if (choice == TaskMenuChoice.Custom) return
        viewModelScope.launch {
            val now = System.currentTimeMillis()
            val msg = withContext(Dispatchers.IO) { rescheduleMessage(this@TodayViewModel, id, choice, now) }
            _state.update { it.copy(toast = msg) }
            reload()
        }
    }

    fun consumeToast() {
        _state.update { it.copy(toast = null) }
    }

    /** 时间轴拖放落定；id 无效直接跳过 */
    fun timeblockDrop(id: Long, plan: TimeblockPlan) {
        if (id <= 0L) return
        // Unlike the other actions, nothing here switches to the IO dispatcher, calls reload() or
        // sets a toast after the drop.
        viewModelScope.launch { dropTimeblock(id, plan) }
    }

    /** 今日内联改名，失败给 toast */
    fun renameTitle(id: Long, title: String) {
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) { renameTitleOk(id, title) }
            // When the rename fails, no reload runs, so the list keeps showing the old title.
            if (!ok) { _state.update { it.copy(toast = "改名失败") }; return@launch }
            reload()
        }
    }

    fun enterSelectMode() {
        _state.update { it.copy(selectMode = true, selectedIds = emptySet()) }
    }

    fun exitSelectMode() {
        _state.update { it.copy(selectMode = false, selectedIds = emptySet()) }
    }

    fun toggleSelect(id: Long) {
        _state.update { s ->
            if (!s.selectMode || id <= 0L) return@update s
            val next = if (s.selectedIds.contains(id)) s.selectedIds - id
                else s.selectedIds + id
            s.copy(selectedIds = next)
        }
    }

    fun batchComplete() {
        // The ids are copied before launching, so selection changes made while the work runs do
        // not alter this batch.
        val ids = _state.value.selectedIds.toList()
        if (ids.isEmpty()) return
        viewModelScope.launch {
            val done = withContext(Dispatchers.IO) { batchCompleteCount(ids) }
            val msg = if (done > 0) batchCompletedText(done) else "操作失败，请重试"
            _state.update { it.copy(toast = msg) }
            // Leaving select mode clears selectedIds whether or not any task was completed.
            exitSelectMode()
            reload()
        }
    }

    fun batchRescheduleTomorrow() {
        val ids = _state.value.selectedIds.toList()
        if (ids.isEmpty()) return
        viewModelScope.launch {
            val rescheduled = withContext(Dispatchers.IO) { batchRescheduleTomorrowCount(this@TodayViewModel, ids) }
            val msg = if (rescheduled > 0) batchRescheduledText(rescheduled) else "操作失败，请重试"
            _state.update { it.copy(toast = msg) }
            exitSelectMode()
            reload()
        }
    }

    fun batchDelete() {
        val ids = _state.value.selectedIds.toList()
        if (ids.isEmpty()) return
        viewModelScope.launch {
            val msg = withContext(Dispatchers.IO) { batchDeleteMessage(this@TodayViewModel, ids) }
            // 走 Undo 体系
            if (msg != null) _state.update { it.copy(undo = newUndoPrompt(msg)) }
            exitSelectMode()
            reload()
        }
    }

// ── 计划今天 Sheet ──
fun openPlanToday() {
    if (_state.value.planOpen) return
    viewModelScope.launch {
        val now = System.currentTimeMillis()
        val queue = withContext(Dispatchers.IO) { openPlanTodayQueue(this@TodayViewModel, now) }
        // An empty queue keeps the sheet closed but still sets planCount to 0, so the count shown
        // elsewhere agrees with it.
        val open = queue.isNotEmpty()
        _state.update {
            it.copy(planCount = queue.size, planQueue = queue, planCursor = 0, planOpen = open)
        }
    }
}

fun closePlanToday() {
    // planCount is kept as it was; only the queue, the cursor and the open flag are reset.
    _state.update { it.copy(planQueue = emptyList(), planCursor = 0, planOpen = false) }
}

/** 点完生效，游标推进 */
fun planPick(action: PlanAction) {
    val s = _state.value
    // Once the cursor has passed the last task, getOrNull returns null and further picks do
    // nothing.
    val task = s.planQueue.getOrNull(s.planCursor) ?: return
    if (s.planBusy) return
    viewModelScope.launch {
        _state.update { it.copy(planBusy = true) }
        val now = System.currentTimeMillis()
        val ok = withContext(Dispatchers.IO) { planPickOk(this@TodayViewModel, task, action, now) }
        // On failure the cursor does not move, so the same task is offered again.
        if (!ok) {
            _state.update { it.copy(planBusy = false, toast = "安排失败，请重试") }
            return@launch
        }
        _state.update {
            // The cursor is advanced from it.planCursor in the latest state, not from the value
            // read before the launch.
            it.copy(planBusy = false, planCursor = it.planCursor + 1, toast = planToastText(action))
        }
        reload()
    }
}

/** 计划今天候选：逾期 + 七天区间 + 无日期 */
internal suspend fun loadPlanCandidates(now: Long): List<Task> {
    // The three query results are joined without removing duplicates here. PlanToday.candidates
    // gets the combined list and the current time, and returns the final set.
    val todayStart = Dates.startOfDay(now)
    val all = ArrayList<Task>()
    all.addAll(ServiceLocator.repo.queryOverdue(now))
    // The range starts at today's start and spans seven days, the same window loadSnapshot uses
    // for its range and block queries.
    all.addAll(ServiceLocator.repo.queryByRange(todayStart, Dates.addDays(todayStart, 7)))
    all.addAll(ServiceLocator.repo.queryNoDate())
    return PlanToday.candidates(all, now)
}

/** 全量加载，IO 线程调；返给 [reload] 单次发射 */
internal suspend fun loadSnapshot(): Snapshot {
    val repo = ServiceLocator.repo
    val now = System.currentTimeMillis()
    val todayStart = Dates.startOfDay(now)
    val overdueTasks = repo.queryOverdue(now)
    val rangeTasks = repo.queryByRange(todayStart, Dates.addDays(todayStart, 7))
    val blocks = repo.queryBlocksByStart(todayStart, Dates.addDays(todayStart, 7))
    // 已逾期分组置顶；开关控逾期与远期分组显隐
    val all = ArrayList<DayGroup>()
    val cfg = ServiceLocator.settings.state.value
    // The overdue group gets dayStart 0L, unlike the per-day groups, and is added first so it sits
    // at the top.
    if (cfg.todayShowOverdue && overdueTasks.isNotEmpty()) all.add(DayGroup(0L, sortTasks(overdueTasks)))
    val rangeGroups = Dates.groupByDay(rangeTasks, todayStart, 7)
    // When upcoming is hidden, only groups whose dayStart is at or before todayStart are kept.
    // Because the range starts at todayStart, groups for any later day are dropped. For example,
    // groups for today through six days ahead shrink to today's group.
    if (cfg.todayShowUpcoming) all.addAll(rangeGroups)
    else all.addAll(rangeGroups.filter { it.dayStart <= todayStart })
    // 计划今天计数：逾期+区间+无日期（与 [loadPlanCandidates] 同源）
    val noDate = repo.queryNoDate()
    // The count uses the same three sources and the same candidates call as loadPlanCandidates.
    // So, for the same data and time, it equals the size of the queue that opening the sheet would
    // produce.
    val planCount = PlanToday.candidates(overdueTasks + rangeTasks + noDate, now).size
    val childStats = repo.queryChildStats()
    val allTags = repo.loadAllTaskTags()
    val categories = repo.listCategories()
    // The tiles receive four inputs: today's tasks, the overdue and range tasks together,
    // anniversary items built for now, and now itself. Today's tasks are those with dueAt from
    // todayStart up to, but not including, one day later.
    val tiles = buildHomeTiles(
        rangeTasks.filter { it.dueAt in todayStart until Dates.addDays(todayStart, 1) },
        overdueTasks + rangeTasks,
        buildItems(AnniversaryRepository.get(getApplication<Application>()).listAnnivs(), now),
        now
    )
    val reviewedToday = repo.hasReviewed(todayStart)
    // weekDays comes from Dates.nextDays over seven days, and the tag and category lists are
    // turned into maps keyed by Long ids for the UI to look up.
    return Snapshot(now, todayStart, Dates.nextDays(now, 7), all, blocks, childStats,
        tagChipsByTask(allTags), categoryMapOf(categories), planCount, tiles, reviewedToday)
}

/** 一次拉取的快照 */
internal data class Snapshot(
    val now: Long, val todayStart: Long,
    val weekDays: List<Long>, val groups: List<DayGroup>,
    val blockTasks: List<Task>,
    val childStats: List<ChildStat>,
    val tagChips: Map<Long, List<String>>,
    val categories: Map<Long, TaskCategory>,
    val planCount: Int,
    val tiles: HomeTiles,
    val reviewedToday: Boolean
)
}
