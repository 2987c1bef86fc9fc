/*
 * Backs the quadrant board screen by loading task data off the main thread and publishing it as
 * one immutable state flow. reload() turns the three open-task slices into buckets, and the full
 * export set into plot points, a curve series and overdue load. The axis and curve toggles persist
 * in private shared preferences and seed the initial state. Each task action runs on the IO
 * dispatcher, may set a toast or undo prompt, then calls reload(). Toast and undo stay in state
 * until consumeToast or consumeUndo clears them.
 */
package com.bradelor.ordo.ui.quad

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.BURNDOWN_DAYS
import com.bradelor.ordo.core.DONE_DAYS
import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.core.LOAD_DAYS
import com.bradelor.ordo.core.LoadPoint
import com.bradelor.ordo.core.PlotPoint
import com.bradelor.ordo.core.QUADRANT_HORIZON_DAYS
import com.bradelor.ordo.core.QuadrantBucket
import com.bradelor.ordo.core.buildBurndown
import com.bradelor.ordo.core.buildDoneSeries
import com.bradelor.ordo.core.buildLoadSeries
import com.bradelor.ordo.core.buildPlot
import com.bradelor.ordo.core.buildQuadrantBuckets
import com.bradelor.ordo.core.complete
import com.bradelor.ordo.core.nextDueText
import com.bradelor.ordo.core.overdueLoad
import com.bradelor.ordo.core.tagChipsByTask
import com.bradelor.ordo.data.observeDataChanges
import com.bradelor.ordo.model.ChildStat
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.model.TaskCategory
import com.bradelor.ordo.model.categoryMapOf
import com.bradelor.ordo.ui.common.TaskMenuChoice
import com.bradelor.ordo.ui.common.TaskUndoHost
import com.bradelor.ordo.ui.common.applyRescheduleChoice
import com.bradelor.ordo.ui.common.deleteTaskWithUndo
import com.bradelor.ordo.ui.common.newUndoPrompt
import com.bradelor.ordo.ui.common.undoLastDelete
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Loads the quadrant + focus-plot model. Buckets come from the open-task slices
 * (`queryOverdue` ∪ `queryByRange(today, today+30)` ∪ `queryNoDate`); the plot, the curve series
 * and the overdue load come from `queryAllForExport`.
 */
class QuadrantBoardViewModel(app: Application) : AndroidViewModel(app), TaskUndoHost {

    companion object {
        const val PREF_NAME = "ordo_quadrant"
        const val KEY_AXIS = "ordo.quadrant.axis"
        const val KEY_CURVE = "ordo.quadrant.curve"
    }

    private val prefs: SharedPreferences =
        app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * Any stored axis value other than "0" turns the axis on, and so does a missing key, whose
     * default is "1".
     */
    private val _state = MutableStateFlow(
        QuadrantBoardUiState(
            axisOn = prefs.getString(KEY_AXIS, "1") != "0",
            curve = CurveMode.of(prefs.getString(KEY_CURVE, null)),
        )
    )
    val state: StateFlow<QuadrantBoardUiState> = _state.asStateFlow()

    /** Cached so toggling `curve` re-derives the series without a full requery. */
    private var allTasks: List<Task> = emptyList()

    /**
     * Data-change notifications are the only trigger for reload in the constructor.
     */
    init {
        // Reload whenever the data changes.
        observeDataChanges { reload() }
    }

    /** Loads the bucket/plot model and the series for the current curve. */
    fun reload() {
        viewModelScope.launch {
            // The mode is captured before the IO hop, so the check below can spot a setCurve call
            // made during the load.
            val cur = _state.value.curve
            _state.update { it.copy(loading = true) }
            val snap = withContext(Dispatchers.IO) { loadSnapshot(cur) }
            // Refreshes the list that setCurve rebuilds from, so later curve switches use the
            // newest data.
            allTasks = snap.allTasks
            _state.update {
                it.copy(
                    loading = false,
                    now = snap.now,
                    buckets = snap.buckets,
                    points = snap.points,
                    series = if (it.curve == cur) snap.series else buildSeries(snap.allTasks, it.curve, snap.now),
                    overdue = snap.overdue,
                    childStats = snap.childStats,
                    tagChips = snap.tagChips,
                    categories = snap.categories,
                    tick = it.tick + 1,
                )
            }
        }
    }

    fun setAxisOn(on: Boolean) {
        // The value is stored as the strings "1" or "0", matching the check in the initial state;
        // apply() writes asynchronously.
        prefs.edit().putString(KEY_AXIS, if (on) "1" else "0").apply()
        _state.update { it.copy(axisOn = on) }
    }

    /** Flips the mode and re-derives the series synchronously from the cached snapshot. */
    fun setCurve(mode: CurveMode) {
        // The wire form is what CurveMode.of parses at startup.
        prefs.edit().putString(KEY_CURVE, mode.wire).apply()
        _state.update {
            // The series uses the last snapshot's time so it lines up with the plot. Before the
            // first reload, allTasks is empty, so the series is built from no tasks.
            it.copy(curve = mode, series = buildSeries(allTasks, mode, it.now))
        }
    }

    /** Completes a task, toasts the next due text, reloads. */
    fun toggle(id: Long) {
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) {
                complete(ServiceLocator.repo, id, System.currentTimeMillis())
            }
            // A failed completion stops here, with no toast and no reload.
            if (!r.ok) return@launch
            // This reads the clock a second time, separately from the timestamp passed to
            // complete.
            val toast = nextDueText(r.nextDueAt, System.currentTimeMillis())
            _state.update { it.copy(toast = toast) }
            reload()
        }
    }

    /** Deletes a task, surfaces the Undo prompt when there is a message, then reloads. */
    fun delete(id: Long) {
        viewModelScope.launch {
            val undoMessage = withContext(Dispatchers.IO) { deleteTaskWithUndo(getApplication(), ServiceLocator.repo, ServiceLocator.undoStore, id) }
            // A null message shows no prompt, but the reload below still runs.
            if (undoMessage != null) _state.update { it.copy(undo = newUndoPrompt(undoMessage)) }
            reload()
        }
    }

    override fun undoDelete() {
        viewModelScope.launch {
            val toast = withContext(Dispatchers.IO) {
                undoLastDelete(getApplication(), ServiceLocator.repo, ServiceLocator.undoPort, ServiceLocator.undoStore, System.currentTimeMillis())
            }
            if (toast != null) _state.update { it.copy(toast = toast) }
            // The reload runs even when undo produced no toast.
            reload()
        }
    }

    override fun consumeUndo() {
        _state.update { it.copy(undo = null) }
    }

    /** Applies an action-sheet reschedule choice to one task. */
    fun reschedule(id: Long, choice: TaskMenuChoice) {
        // The Custom choice is ignored here, so it causes no write, no toast and no reload.
        if (choice == TaskMenuChoice.Custom) return
        viewModelScope.launch {
            val toast = withContext(Dispatchers.IO) {
                applyRescheduleChoice(
                    getApplication(), ServiceLocator.repo, id, choice, System.currentTimeMillis(),
                )
            }
            // Unlike toggle and undoDelete, the result is stored without a null check.
            _state.update { it.copy(toast = toast) }
            reload()
        }
    }

    fun consumeToast() {
        _state.update { it.copy(toast = null) }
    }

    /**
     * As an expression, the when must cover every CurveMode. Each mode pairs its builder with its
     * own day-window constant.
     */
    private fun buildSeries(tasks: List<Task>, mode: CurveMode, now: Long): List<LoadPoint> =
        when (mode) {
            CurveMode.LOAD -> buildLoadSeries(tasks, now, LOAD_DAYS)
            CurveMode.BURNDOWN -> buildBurndown(tasks, now, BURNDOWN_DAYS)
            CurveMode.DONE -> buildDoneSeries(tasks, now, DONE_DAYS)
        }

    /**
     * Holds the results of one IO pass so reload can apply them in a single state update.
     */
    private data class Snapshot(
        val now: Long,
        val buckets: List<QuadrantBucket>,
        val points: List<PlotPoint>,
        val series: List<LoadPoint>,
        val overdue: LoadPoint,
        val allTasks: List<Task>,
        val childStats: List<ChildStat>,
        val tagChips: Map<Long, List<String>>,
        val categories: Map<Long, TaskCategory>,
    )

    private suspend fun loadSnapshot(curve: CurveMode): Snapshot {
        /**
         * One timestamp is shared by every builder, so the buckets, plot, series and overdue load
         * all use the same moment.
         */
        val now = System.currentTimeMillis()
        val todayMs = Dates.startOfDay(now)
        // Bucketed tasks: overdue, due within 30 days of today, or without a due date.
        val all = ArrayList<Task>()
        /**
         * The slices are concatenated in the order overdue, range, undated, and this code does not
         * remove duplicates.
         */
        all.addAll(ServiceLocator.repo.queryOverdue(now))
        /**
         * The range runs from the start of today to that point plus QUADRANT_HORIZON_DAYS days.
         */
        all.addAll(ServiceLocator.repo.queryByRange(todayMs, Dates.addDays(todayMs, QUADRANT_HORIZON_DAYS)))
        all.addAll(ServiceLocator.repo.queryNoDate())
        // Plot, series and overdue load are built from the full export set.
        val exported = ServiceLocator.repo.queryAllForExport()
        val tags = ServiceLocator.repo.loadAllTaskTags()
        return Snapshot(
            now = now,
            buckets = buildQuadrantBuckets(all, now),
            points = buildPlot(exported, now),
            series = buildSeries(exported, curve, now),
            overdue = overdueLoad(exported, now),
            allTasks = exported,
            childStats = ServiceLocator.repo.queryChildStats(),
            tagChips = tagChipsByTask(tags),
            categories = categoryMapOf(ServiceLocator.repo.listCategories()),
        )
    }
}
