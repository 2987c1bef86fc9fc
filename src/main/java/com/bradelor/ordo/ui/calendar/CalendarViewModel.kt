package com.bradelor.ordo.ui.calendar

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.core.DropPlan
import com.bradelor.ordo.core.Lunar
import com.bradelor.ordo.core.MonthDropPlan
import com.bradelor.ordo.core.countedSessionRows
import com.bradelor.ordo.core.focusBlockLevel
import com.bradelor.ordo.core.monthDropBlockedText
import com.bradelor.ordo.core.monthDropText
import com.bradelor.ordo.core.nextDueText
import com.bradelor.ordo.core.tagChipsByTask
import com.bradelor.ordo.data.FocusRepository
import com.bradelor.ordo.data.observeDataChanges
import com.bradelor.ordo.model.ChildStat
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.model.sortTasks
import com.bradelor.ordo.ui.common.TaskMenuChoice
import com.bradelor.ordo.ui.common.TaskUndoHost
import com.bradelor.ordo.ui.common.newUndoPrompt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

// Calendar view modes.
const val CALENDAR_MODE_MONTH = 0
/**
 * Modes are plain ints, so these values must stay distinct.
 */
const val CALENDAR_MODE_WEEK = 1

class CalendarViewModel(app: Application) : AndroidViewModel(app), TaskUndoHost {

    private val _state = MutableStateFlow(CalendarUiState())
    val state: StateFlow<CalendarUiState> = _state.asStateFlow()

    /**
     * A value of 0L means no drop undo is pending.
     */
    internal var undoTaskId = 0L
    internal var undoOldDue = 0L
    internal var undoOldAllDay = false

    // Incremented by each reload; only the latest reload may publish its results.
    private var reloadGen = 0

    init {
        // One timestamp seeds today, anchor, day and week so they all agree. The month cells are
        // filled at once, so the grid has cells before any load finishes.
        val today = System.currentTimeMillis()
        val day = Dates.startOfDay(today)
        val weekMon = Dates.startOfWeek(today)
        _state.update {
            it.copy(now = today, anchor = today, selectedDay = day, weekStart = weekMon, cells = Dates.monthMatrix(today))
        }
        // Reload whenever the stored data changes.
        observeDataChanges {
            reload()
        }
    }

    /**
     * This class is also used for the week load, where tasks holds the week's tasks followed by
     * the undated ones.
     */
    internal data class DaySnapshot(
        val tasks: List<Task>,
        val childStats: List<ChildStat>,
        val tagChips: Map<Long, List<String>>,
    )

    /**
     * All map keys and cells are day-start millis, matching Dates.startOfDay.
     */
    internal data class MonthSnapshot(
        val cells: List<Long>,
        val marked: Set<Long>,
        val chips: Map<Long, List<Task>>,
        val focusLevels: Map<Long, Int>,
        val jieqi: Map<Long, String>,
    )

    fun reload() {
        val gen = ++reloadGen
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            try {
                // Week mode (mode 1) loads only the week grid; month mode loads the month
                // matrix and the selected day. Fields of a skipped month load keep their values.
                val weekMode = _state.value.mode == CALENDAR_MODE_WEEK
                val monthSnap = if (weekMode) null else withContext(Dispatchers.IO) { loadMonth() }
                val daySnap = if (weekMode) null else withContext(Dispatchers.IO) { loadDay() }
                val weekSnap = if (weekMode) withContext(Dispatchers.IO) { loadWeek() } else null
                // Category colors are loaded in both modes.
                val colors = withContext(Dispatchers.IO) { categoryColors() }
                // tick changes on every successful reload, so the new state never equals the old
                // one and collectors always see it. Day and week fields fall back to empty when
                // not loaded, but month fields keep their last values.
                if (gen != reloadGen) return@launch
                _state.update {
                    it.copy(
                        loading = false,
                        error = null,
                        now = System.currentTimeMillis(),
                        cells = monthSnap?.cells ?: it.cells,
                        marked = monthSnap?.marked ?: it.marked,
                        monthChips = monthSnap?.chips ?: it.monthChips,
                        focusLevels = monthSnap?.focusLevels ?: it.focusLevels,
                        dayTasks = daySnap?.tasks ?: emptyList(),
                        childStats = (daySnap ?: weekSnap)?.childStats ?: emptyList(),
                        tagChips = (daySnap ?: weekSnap)?.tagChips ?: emptyMap(),
                        tick = it.tick + 1,
                        weekTasks = weekSnap?.tasks ?: emptyList(),
                        categoryColors = colors,
                        jieqi = monthSnap?.jieqi ?: it.jieqi,
                    )
                }
            } catch (_: Throwable) {
                // Any failure keeps the data already on screen and only sets the error text.
                if (gen == reloadGen) _state.update { it.copy(loading = false, error = "加载失败，请重试") }
            }
        }
    }

    fun setMode(mode: Int) {
        // Selecting the current mode again does nothing, so it neither resets weekStart nor
        // triggers a reload.
        if (mode == _state.value.mode) return
        _state.update {
            // Entering week mode (1) shows the selected day's week; otherwise the week
            // browser keeps its position.
            it.copy(mode = mode, weekStart = if (mode == CALENDAR_MODE_WEEK) Dates.startOfWeek(it.selectedDay) else it.weekStart)
        }
        reload()
    }

    /** Page backward: week mode shifts by a week, month mode by a month. */
    fun prevPeriod() {
        if (_state.value.mode == CALENDAR_MODE_WEEK) {
            // Only weekStart moves, and selectedDay stays on its previous value.
            _state.update { it.copy(weekStart = Dates.addDays(it.weekStart, -7)) }
            reload()
        } else {
            prevMonth()
        }
    }

    fun nextPeriod() {
        if (_state.value.mode == CALENDAR_MODE_WEEK) {
            _state.update { it.copy(weekStart = Dates.addDays(it.weekStart, 7)) }
            reload()
        } else {
            nextMonth()
        }
    }

    fun prevMonth() {
        // The start of the month minus one day is always the last day of the previous month, so
        // paging back never overflows a short month. From Mar 31 it goes to Mar 1, then to Feb 28
        // or 29.
        _state.update { it.copy(anchor = Dates.addDays(Dates.startOfMonth(it.anchor), -1)) }
        reload()
    }

    fun nextMonth() {
        // One day past the month's last day always lands in the following month, whatever day the
        // anchor was on.
        _state.update { it.copy(anchor = Dates.addDays(Dates.endOfMonth(it.anchor), 1)) }
        reload()
    }

    fun selectDay(dayStart: Long) {
        val d = Dates.startOfDay(dayStart)
        val mode = _state.value.mode
        // Week mode: only the selected day changes.
        if (mode == CALENDAR_MODE_WEEK) {
            _state.update { it.copy(selectedDay = d) }
            reload()
            return
        }
        // Month mode: select the day and page the grid to its month if it lies outside
        // the current one.
        val monthChanged = Dates.startOfMonth(d) != Dates.startOfMonth(_state.value.anchor)
        _state.update {
            it.copy(
                selectedDay = d,
                anchor = if (monthChanged) d else it.anchor,
            )
        }
        reload()
    }

    internal suspend fun loadMonth(): MonthSnapshot {
        val cells = Dates.monthMatrix(_state.value.anchor)
        // The grid's first cell can belong to the previous month, so the query covers every
        // visible cell and not just the anchor month.
        val rangeFrom = cells.first()
        // The end is one day past the last cell so that the last cell's tasks are included. This
        // follows the same day-to-next-day range convention that loadDay uses.
        val rangeTo = Dates.addDays(cells.last(), 1)
        val projected = ServiceLocator.repo.queryByRange(rangeFrom, rangeTo)
        val marked = HashSet<Long>()
        val buckets = HashMap<Long, MutableList<Task>>()
        for (task in projected) {
            // A non-positive dueAt marks a task without a date. Such tasks are skipped so they are
            // never bucketed onto the epoch day.
            if (task.dueAt <= 0L) continue
            val day = Dates.startOfDay(task.dueAt)
            marked.add(day)
            buckets.getOrPut(day) { ArrayList() }.add(task)
        }
        // Each day's chips are sorted independently.
        val chips = buckets.mapValuesTo(HashMap(buckets.size)) { (_, tasks) -> sortTasks(tasks) }
        // Tint each day by the focus minutes worked that day (see [focusBlockLevel]).
        val focusLevels = loadFocusLevels(rangeFrom, rangeTo)
        return MonthSnapshot(
            cells,
            marked,
            chips,
            focusLevels,
            loadJieqi(cells),
        )
    }

    /**
     * 二十四节气 name for each visible cell that has one; empty when the lunar data is
     * not installed.
     */
    private fun loadJieqi(cells: List<Long>): Map<Long, String> {
        if (!Lunar.isInstalled()) return emptyMap()
        val out = HashMap<Long, String>()
        for (cell in cells) {
            // The y/m/d fields come from the formatted date. A cell whose text does not split into
            // three integers is skipped rather than failing the whole month.
            val parts = Dates.formatDate(cell).split('-')
            if (parts.size != 3) continue
            val y = parts[0].toIntOrNull() ?: continue
            val m = parts[1].toIntOrNull() ?: continue
            val d = parts[2].toIntOrNull() ?: continue
            val name = Lunar.jieqiOf(y, m, d) ?: continue
            out[cell] = name
        }
        return out
    }

    /** Focus minutes per day-start mapped to a tint tier. Empty when the focus DB
     *  query throws — the calendar still renders, just untinted. */
    private suspend fun loadFocusLevels(start: Long, end: Long): Map<Long, Int> {
        val rows = try {
            countedSessionRows(
                FocusRepository.get(getApplication()).queryRange(start, end)
            )
        } catch (_: Throwable) {
            return emptyMap()
        }
        // An empty result skips the bucketing work entirely.
        if (rows.isEmpty()) return emptyMap()
        // Bucket minutes by the day of startedAt, then map the sums to tiers (thresholds
        // don't distribute over addition).
        val minutesByDay = HashMap<Long, Int>()
        for (row in rows) {
            val day = Dates.startOfDay(row.startedAt)
            // Minutes are summed before tiering. Sessions of 20 and 30 minutes on one day give
            // focusBlockLevel(50), not two separate levels.
            minutesByDay[day] = (minutesByDay[day] ?: 0) + row.minutes
        }
        val out = HashMap<Long, Int>(minutesByDay.size)
        for ((day, minutes) in minutesByDay) out[day] = focusBlockLevel(minutes)
        return out
    }

    internal suspend fun loadDay(): DaySnapshot {
        val day = Dates.startOfDay(_state.value.selectedDay)
        val dayTasks = ServiceLocator.repo.queryByRange(day, Dates.addDays(day, 1))
            .let(::sortTasks)
        val stats = ServiceLocator.repo.queryChildStats()
        val tagChips = tagChipsByTask(ServiceLocator.repo.loadAllTaskTags())
        return DaySnapshot(dayTasks, stats, tagChips)
    }

    /** 整周的任务加上未排期任务；childStats / tagChips 与 loadDay 一致。 */
    internal suspend fun loadWeek(): DaySnapshot {
        val weekStart = _state.value.weekStart
        val weekTasks = ServiceLocator.repo.queryByRange(weekStart, Dates.addDays(weekStart, 7))
        // 未排期任务也一并交给周视图。
        val undated = ServiceLocator.repo.queryNoDate()
        val stats = ServiceLocator.repo.queryChildStats()
        val tagChips = tagChipsByTask(ServiceLocator.repo.loadAllTaskTags())
        return DaySnapshot(weekTasks + undated, stats, tagChips)
    }

    fun toggle(id: Long) {
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { toggleResult(id) }
            // A failed toggle leaves the state untouched, with no snackbar and no reload.
            if (!result.ok) return@launch
            val text = nextDueText(result.nextDueAt, System.currentTimeMillis())
            _state.update { it.copy(toast = text) }
            reload()
        }
    }

    fun delete(id: Long) {
        viewModelScope.launch {
            // Returns the undo message, or null when nothing was deleted.
            val deleted = withContext(Dispatchers.IO) { deleteMessage(id) }
            if (deleted != null) {
                _state.update { it.copy(undo = newUndoPrompt(deleted)) }
            }
            // The reload runs even when nothing was deleted, so the list matches storage either
            // way.
            reload()
        }
    }

    override fun undoDelete() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { undoDeleteMessage() }?.let { title ->
                _state.update { it.copy(toast = title) }
            }
            reload()
        }
    }

    override fun consumeUndo() {
        _state.update { it.copy(undo = null) }
    }

    fun reschedule(id: Long, choice: TaskMenuChoice) {
        // Custom has no fixed target; nothing to apply here.
        if (choice == TaskMenuChoice.Custom) return
        viewModelScope.launch {
            val now = System.currentTimeMillis()
            val msg = withContext(Dispatchers.IO) {
                rescheduleMessage(id, choice, now)
            }
            _state.update { it.copy(toast = msg) }
            reload()
        }
    }

    fun consumeToast() { _state.update { it.copy(toast = null) } }

    /**
     * Week-grid drag and drop: applies [plan] to the task. An invalid plan only shows why
     * it was refused; a committed drop offers an undo.
     */
    fun drop(taskId: Long, plan: DropPlan) {
        // An invalid plan never reaches the repository.
        if (!plan.valid) {
            val msg = when (plan.reason) {
                "cancel" -> "已取消移动"
                "repeat" -> "重复任务不能拖动改期"
                "noop" -> "位置没有变化"
                else -> "这个任务暂时不能移动"
            }
            _state.update { it.copy(toast = msg) }
            return
        }
        viewModelScope.launch {
            val now = System.currentTimeMillis()
            var undoText: String? = null
            withContext(Dispatchers.IO) {
                // Only one drop undo is kept. A committed drop overwrites the previous one's
                // task, due time and all-day flag (see dropTask).
                val label = Ref.ObjectRef<String>()
                dropTask(taskId, plan, now, label)
                undoText = label.element
            }
            // No label means nothing was committed. In that case no undo is offered and no
            // reload runs.
            if (undoText != null) {
                _state.update { it.copy(undoText = undoText) }
                reload()
            }
        }
    }

    /** Reverts the last drag-and-drop reschedule. */
    fun undoDrop() {
        val id = undoTaskId
        // A value of 0L means no drop is pending, set either by dismissUndo or by a previous undo.
        if (id <= 0L) return
        // Cleared before the launch so that a second tap returns early instead of reverting the
        // same drop twice.
        undoTaskId = 0L
        viewModelScope.launch {
            val now = System.currentTimeMillis()
            withContext(Dispatchers.IO) {
                undoDrop(id, now)
            }
            _state.update { it.copy(undoText = null) }
            reload()
        }
    }

    /** Forgets the pending drop undo. */
    fun dismissUndo() {
        // With the id cleared, a later undoDrop call returns without touching the repository.
        undoTaskId = 0L
        _state.update { it.copy(undoText = null) }
    }

    // Month-grid drop: moves the task to another day. Dropping it back on its own day is
    // ignored silently; any other refusal shows a message.
    fun dropToDay(taskId: Long, plan: MonthDropPlan) {
        if (!plan.valid) {
            // The "same" reason is dropped silently. Every other reason is turned into text by
            // monthDropBlockedText.
            if (plan.reason == "same") return
            _state.update { it.copy(toast = monthDropBlockedText(plan.reason)) }
            return
        }
        viewModelScope.launch {
            val now = System.currentTimeMillis()
            val ok = withContext(Dispatchers.IO) {
                // Only a successful reschedule shows the confirmation and reloads the data.
                dropToDayOk(taskId, plan, now)
            }
            if (!ok) {
                _state.update {
                    it.copy(toast = "改期失败")
                }
                return@launch
            }
            val txt = monthDropText(plan.dueAt, now)
            _state.update { it.copy(toast = txt) }
            reload()
        }
    }
}
