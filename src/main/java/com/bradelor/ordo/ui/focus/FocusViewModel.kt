/*
 * Drives the focus screen by forwarding user actions and per-second ticks to a shared FocusTimer,
 * then copying the timer's live session into one FocusUiState flow. Each action runs in
 * viewModelScope and calls the timer with the current wall-clock time. syncNow then rebuilds the
 * timer fields and looks up the task title on the IO dispatcher, while refreshStats separately
 * reloads today's session count and minutes. attach should come first, since its first call
 * restores a saved session and aligns pendingTaskId with any running session. Failed timer results
 * surface as a toast that stays until consumeToast clears it.
 */
package com.bradelor.ordo.ui.focus

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bradelor.ordo.core.FocusTimer
import com.bradelor.ordo.core.clampMinutes
import com.bradelor.ordo.core.progressFraction
import com.bradelor.ordo.data.FocusRepository
import com.bradelor.ordo.remind.FocusScheduler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 专注 ViewModel。
 * 状态：state/remainMs/elapsedMs/progress/planMinutes/taskId/title + 今日计数 + toast。
 */
class FocusViewModel(app: Application) : AndroidViewModel(app) {

    private val repo: FocusRepository = FocusRepository.get(app)
    private val timer: FocusTimer = FocusTimer.install(repo)

    // pendingTaskId：页面打开前选好、或进行中任务时 = 当前 taskId。
    private var pendingTaskId: Long = 0L
    /**
     * Makes restore run only on the first attach of this ViewModel; later attaches skip it even
     * when the timer is idle.
     */
    private var restored = false

    private val _state = MutableStateFlow(FocusUiState())
    val state: StateFlow<FocusUiState> = _state.asStateFlow()

    /** 进入专注页。taskId>0 → 选作当前任务。 */
    fun attach(taskId: Long) {
        if (taskId > 0) pendingTaskId = taskId
        viewModelScope.launch {
            // 首次 attach 且计时器空闲 → 恢复会话。
            if (!restored) {
                restored = true
                // Restoring only when idle keeps a session already held by the timer from being
                // replaced by saved data.
                if (timer.state() == "idle") timer.restore(System.currentTimeMillis())
            }
            // 若计时器已有会话（进行中/暂停），pendingTaskId 跟会话任务走。
            if (timer.state() != "idle" && timer.taskId() > 0) {
                // Overrides any taskId passed to attach while a session is running or paused, so
                // the screen follows the session's task.
                pendingTaskId = timer.taskId()
            }
            syncNow()
            refreshStats()
        }
    }

    /** 每秒 tick：推进计时器并同步界面。 */
    fun tick() {
        viewModelScope.launch {
            val now = System.currentTimeMillis()
            // Captured before onTick so a state change, such as a session finishing, triggers a
            // stats reload; ticks with no change skip the stats query.
            val before = _state.value.state
            timer.onTick(now)
            syncNow(now)
            // 状态变化 → 刷新今日计数
            if (before != _state.value.state) refreshStats()
        }
    }

    fun start(minutes: Int) {
        viewModelScope.launch {
            // pendingTaskId may still be 0 here when no task was chosen; the minutes pass through
            // clampMinutes first.
            val res = timer.start(pendingTaskId, clampMinutes(minutes), System.currentTimeMillis())
            syncNow()
            if (!res.ok) _state.update { it.copy(toast = res.message) }
        }
    }

    fun pause() {
        viewModelScope.launch {
            val res = timer.pause(System.currentTimeMillis())
            syncNow()
            if (!res.ok) _state.update { it.copy(toast = res.message) }
        }
    }

    fun resume() {
        viewModelScope.launch {
            val res = timer.resume(System.currentTimeMillis())
            syncNow()
            if (!res.ok) _state.update { it.copy(toast = res.message) }
        }
    }

    fun abandon() {
        viewModelScope.launch {
            val res = timer.abandon(System.currentTimeMillis())
            syncNow()
            refreshStats()
            // Unlike the other actions, the toast is set whether or not abandon succeeded.
            _state.update { it.copy(toast = res.message) }
        }
    }

    /** 重置计时器并同步界面。 */
    fun reset() {
        // Runs synchronously before the launch, so the following sync reads the already-reset
        // timer.
        timer.reset()
        viewModelScope.launch { syncNow() }
    }

    /** 离开专注页：撤销完成提醒。 */
    fun onLeave() {
        FocusScheduler.cancelDone(getApplication())
    }

    fun consumeToast() = _state.update { it.copy(toast = null) }

    private suspend fun refreshStats() {
        val now = System.currentTimeMillis()
        val totals = withContext(Dispatchers.IO) { repo.todayTotals(now) }
        _state.update { it.copy(loading = false, todaySessions = totals.sessions, todayMinutes = totals.minutes) }
    }

    private suspend fun syncNow(now: Long = System.currentTimeMillis()) {
        val live = timer.current
        // A taskId of 0 or below gives an empty title without a repository lookup; otherwise the
        // title is fetched on every sync, including each tick.
        val title = if (live.taskId <= 0) "" else withContext(Dispatchers.IO) { repo.taskTitle(live.taskId) }
        _state.update {
            it.copy(
                loading = false,
                state = live.state,
                remainMs = timer.remainMs(now),
                elapsedMs = timer.elapsedMs(now),
                progress = progressFraction(live, now),
                planMinutes = timer.planMinutes(),
                taskId = live.taskId,
                taskTitle = title,
            )
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels the completion reminder here as well as in onLeave, so clearing the ViewModel
        // has the same effect as leaving the page.
        FocusScheduler.cancelDone(getApplication())
    }
}
