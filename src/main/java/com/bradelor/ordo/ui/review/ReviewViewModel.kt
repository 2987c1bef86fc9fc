/*
 * Drives the daily review screen by loading one day's overdue, scheduled and completed tasks into
 * a single immutable ReviewUiState and exposing it as a StateFlow. Every load, write and save runs
 * in viewModelScope, and the repository work moves onto Dispatchers.IO. The user's picks are held
 * only in state until submit() turns them into task patches and writes a review log. The moved map
 * and nextIds record those picks. Toast and finished are one-shot signals, and the UI clears them
 * through consumeToast and consumeFinished.
 */
package com.bradelor.ordo.ui.review

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.core.applyReviewDonePatch
import com.bradelor.ordo.core.applyReviewPatches
import com.bradelor.ordo.core.buildReview
import com.bradelor.ordo.core.reviewNextSelection
import com.bradelor.ordo.core.tomorrowThreePatches
import com.bradelor.ordo.data.observeDataChanges
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.ui.common.applyReviewTaskPatches
import com.bradelor.ordo.ui.common.writeReviewDonePatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ReviewViewModel(app: Application) : AndroidViewModel(app) {
    private val _state = MutableStateFlow(ReviewUiState())
    val state: StateFlow<ReviewUiState> = _state.asStateFlow()

    init {
        // Each data change calls reload() with no argument, so the screen jumps back to today even
        // if another day was shown.
        observeDataChanges { reload() }
    }

    /**
     * A day of 0 or less means today. Any positive timestamp is cut back to the start of its own
     * day, so a time of 14:30 selects that day's midnight.
     */
    fun reload(day: Long = 0L) {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            try {
                val now = System.currentTimeMillis()
                val targetDay = if (day > 0L) Dates.startOfDay(day) else Dates.startOfDay(now)
                val buckets = withContext(Dispatchers.IO) {
                    buildReview(loadPool(targetDay, now), targetDay)
                }
                // This lookup runs after the buckets are built, in a second IO hop. The reviewed
                // flag and the items in the published state therefore come from two separate
                // reads.
                val has = withContext(Dispatchers.IO) { ServiceLocator.repo.hasReviewed(targetDay) }
                _state.update {
                    it.copy(
                        loading = false,
                        error = null,
                        day = targetDay,
                        doneItems = buckets.doneItems,
                        undoneItems = buckets.undoneItems(),
                        reviewed = has
                    )
                }
            } catch (e: Throwable) {
                // Any failure in loading or bucketing lands here. The old items stay on screen,
                // and only the loading flag and the error message change.
                _state.update { it.copy(loading = false, error = "复盘保存失败，请重试") }
            }
        }
    }

    fun uncheckDone(taskId: Long) {
        // Only tasks in the current done list can be unchecked. An unknown id returns before any
        // coroutine starts.
        val task = _state.value.doneItems.firstOrNull { it.id == taskId } ?: return
        viewModelScope.launch {
            val now = System.currentTimeMillis()
            withContext(Dispatchers.IO) {
                writeReviewDonePatch(ServiceLocator.repo, applyReviewDonePatch(task, true, now))
            }
            // The reload reads the state's day again after the write, so it refreshes the day that
            // is shown at that moment.
            reload(_state.value.day)
        }
    }

    fun toggleMove(taskId: Long, action: String) {
        if (taskId <= 0L) return
        _state.update {
            // A fresh map is copied so the new state is not equal to the old one and the StateFlow
            // emits.
            val next = HashMap(it.moved)
            // Picking the same action again clears it, and picking a different action replaces it.
            if (next[taskId] == action) next.remove(taskId) else next[taskId] = action
            it.copy(moved = next)
        }
    }

    fun toggleNext(taskId: Long) {
        _state.update {
            val next = reviewNextSelection(it.nextIds, taskId)
            // An unchanged set means reviewNextSelection refused the id, so a toast is shown
            // instead.
            if (next == it.nextIds) {
                it.copy(toast = "明天最多 3 件事")
            } else {
                it.copy(nextIds = next)
            }
        }
    }

    fun submit() {
        // The whole save works from this snapshot. Changes made after submit starts are not
        // included.
        val snapshot = _state.value
        if (snapshot.saving) return
        viewModelScope.launch {
            _state.update { it.copy(saving = true) }
            val now = System.currentTimeMillis()
            val day = snapshot.day
            val nextPatches = tomorrowThreePatches(snapshot.nextItems(), day)
            // Tasks picked as next are taken out of the tomorrow and week lists, so each such task
            // gets only its next patch.
            val nextIds = nextPatches.map { it.taskId }.toSet()
            val tomorrowPatches = applyReviewPatches(
                snapshot.tomorrowItems().filter { it.id !in nextIds },
                "tomorrow",
                day
            )
            val weekPatches = applyReviewPatches(
                snapshot.weekItems().filter { it.id !in nextIds },
                "week",
                day
            )
            val (_, inserted) = withContext(Dispatchers.IO) {
                val moved = applyReviewTaskPatches(
                    getApplication(),
                    ServiceLocator.repo,
                    tomorrowPatches + weekPatches + nextPatches,
                    now
                )
                val logged = ServiceLocator.repo.insertReviewLog(day, reviewNote(snapshot), now)
                // The result of applying the patches is not used. Only whether the log insert
                // succeeded affects the state.
                moved to logged
            }
            _state.update {
                // The flag finished is set in both outcomes. A failed insert keeps a reviewed flag
                // that was already true.
                it.copy(
                    saving = false,
                    reviewed = inserted || snapshot.reviewed,
                    toast = if (inserted) "今日已复盘" else "复盘保存失败，请重试",
                    finished = true
                )
            }
        }
    }

    fun consumeToast() {
        _state.update { it.copy(toast = null) }
    }

    fun consumeFinished() {
        _state.update { it.copy(finished = false) }
    }

    // Overdue tasks, tasks scheduled within the day, and tasks completed within the day.
    private suspend fun loadPool(dayStart: Long, now: Long): List<Task> {
        // A task found by more than one query is kept once.
        val dayEnd = Dates.addDays(dayStart, 1)
        val all = ArrayList<Task>()
        all.addAll(ServiceLocator.repo.queryOverdue(now))
        all.addAll(ServiceLocator.repo.queryByRange(dayStart, dayEnd))
        all.addAll(ServiceLocator.repo.queryDoneTasksBetween(dayStart, dayEnd))
        // The first copy of each id is kept, so a task that is both overdue and due today keeps
        // the overdue query's object.
        return all.distinctBy { it.id }
    }

    private fun reviewNote(snapshot: ReviewUiState): String {
        val moved = snapshot.moved.size
        // For example, 2 done tasks, 1 move entry and 3 next picks give the counts 2, 1 and 3 in
        // that order.
        return "完成 ${snapshot.doneItems.size} · 顺延 $moved · 明日 ${snapshot.nextIds.size}"
    }
}
