/*
 * Holds the habit screen's state in one StateFlow of HabitUiState and runs repository and
 * scheduler work on Dispatchers.IO inside viewModelScope. A full load builds a Snapshot of habits,
 * today's items, a 12-week heat grid and the month's done count, then copies it into the state in
 * a single update. Toggle applies a fresh snapshot; archive and restore reload on success, and
 * save reloads when its outcome closes the editor. The edit* fields are filled by openEdit,
 * changed by the setters and read once by save, which validates them first. The busy flag blocks
 * toggle and save while work runs, and toast carries a one-off message until consumeToast clears
 * it.
 */
package com.bradelor.ordo.ui.habit

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.core.HabitFreq
import com.bradelor.ordo.core.HabitHeat
import com.bradelor.ordo.core.HabitStreak
import com.bradelor.ordo.core.buildHabitHeat
import com.bradelor.ordo.core.countHabitDone
import com.bradelor.ordo.core.parseHabitFreq
import com.bradelor.ordo.core.serializeHabitFreq
import com.bradelor.ordo.data.HabitRepository
import com.bradelor.ordo.data.OrdoDatabase
import com.bradelor.ordo.model.HABIT_NAME_MAX
import com.bradelor.ordo.model.HABIT_REMIND_NONE
import com.bradelor.ordo.model.Habit
import com.bradelor.ordo.model.HabitTodayItem
import com.bradelor.ordo.model.createEmptyHabit
import com.bradelor.ordo.remind.HabitScheduler
import com.bradelor.ordo.remind.Notify
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Fallback reminder time in minutes, 420, used when a habit has no reminder or setRemindMinutes
 * gets a value outside 0..1439.
 */
private const val DEFAULT_REMIND_MINUTES = 7 * 60

/** 日课 ViewModel：管理/保存/打卡。 */
class HabitViewModel(app: Application) : AndroidViewModel(app) {
    internal val repo = HabitRepository(OrdoDatabase.get(app))

    /**
     * Every change goes through update, so concurrent coroutines don't overwrite each other's
     * copies.
     */
    private val _state = MutableStateFlow(HabitUiState())
    val state: StateFlow<HabitUiState> = _state.asStateFlow()

    /**
     * Full refresh: sets busy and clears error, builds the snapshot on the IO dispatcher, then
     * copies every part into the state at once.
     */
    fun reload() {
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null) }
            try {
                val now = System.currentTimeMillis()
                val snap = withContext(Dispatchers.IO) { reloadSnapshot(now) }
                // heatStamp and tick grow by one on each successful load, so the new state never
                // equals the old one even with unchanged data, and StateFlow still emits it.
                _state.update {
                    it.copy(
                        busy = false,
                        error = null,
                        habits = snap.habits,
                        todayItems = snap.todayItems,
                        heatCounts = snap.heat.counts,
                        weekDone = snap.heat.weekDone,
                        monthDone = snap.monthDone,
                        heatFrom = snap.heat.from,
                        heatStamp = it.heatStamp + 1,
                        tick = it.tick + 1
                    )
                }
            } catch (_: Throwable) {
                // Any Throwable keeps the previous lists and only ends busy with an error message.
                _state.update { it.copy(busy = false, error = "加载失败，请重试") }
            }
        }
    }

    /** 仅刷新今日项。 */
    fun reloadToday() {
        // Lighter refresh that leaves busy, error and the heat data alone; on failure it empties
        // the today list instead of setting an error.
        viewModelScope.launch {
            try {
                val now = System.currentTimeMillis()
                val today = withContext(Dispatchers.IO) { reloadTodayItems(now) }
                _state.update { it.copy(todayItems = today, tick = it.tick + 1) }
            } catch (_: Throwable) {
                _state.update { it.copy(todayItems = emptyList()) }
            }
        }
    }

    /** 打卡/撤销当天打卡。 */
    fun toggle(id: Long) {
        // done is read before launching, so the toast reflects what the user tapped, not the state
        // after the write.
        val s = _state.value
        // Taps are ignored while another load or save holds busy.
        if (s.busy) return
        // An id not among today's items counts as not done.
        val wasDone = s.todayItems.firstOrNull { it.id == id }?.done ?: false
        viewModelScope.launch {
            _state.update { it.copy(busy = true) }
            val now = System.currentTimeMillis()
            val ok = withContext(Dispatchers.IO) { toggleSaved(id, now, wasDone) }
            // After a failed write the lists stay as they were and only busy is cleared.
            if (!ok) {
                _state.update { it.copy(busy = false, toast = "打卡失败") }
                return@launch
            }
            // The loader uses the same now as the write; a failed load yields null, so old lists
            // stay but the toast still shows.
            val snap = runCatching { withContext(Dispatchers.IO, HabitSnapshotLoader(this@HabitViewModel, now)) }.getOrNull()
            // Example: if the fresh item has streak 5 the toast reads 连续 5 天; with no snapshot or
            // no matching item it shows 0.
            val streakAfter = snap?.todayItems?.firstOrNull { it.id == id }?.streak ?: 0
            val toast = if (wasDone) {
                "已撤销"
            } else {
                "已打卡 · 连续 $streakAfter 天"
            }
            // busy is released in the same update that applies the snapshot, so toggle and save
            // never see busy cleared alongside stale lists.
            _state.update {
                var next = it.copy(busy = false, toast = toast)
                if (snap != null) {
                    next = next.copy(
                        habits = snap.habits,
                        todayItems = snap.todayItems,
                        heatCounts = snap.heat.counts,
                        weekDone = snap.heat.weekDone,
                        monthDone = snap.monthDone,
                        heatFrom = snap.heat.from,
                        heatStamp = it.heatStamp + 1,
                        tick = it.tick + 1
                    )
                }
                next
            }
        }
    }

    fun archive(id: Long) {
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) { archiveOk(id) }
            if (!ok) {
                _state.update { it.copy(toast = "归档失败") }
                return@launch
            }
            // The success toast is set before reload, which then shows busy while it runs.
            _state.update { it.copy(toast = "已归档") }
            reload()
        }
    }

    /**
     * Unlike archive, a successful restore sets no toast and only reloads.
     */
    fun restore(id: Long) {
        viewModelScope.launch {
            val now = System.currentTimeMillis()
            val ok = withContext(Dispatchers.IO) { restoreOk(id, now) }
            if (!ok) {
                _state.update { it.copy(toast = "恢复失败") }
                return@launch
            }
            reload()
        }
    }

    /**
     * A null habit opens the editor on a fresh one from createEmptyHabit; a freq that fails to
     * parse or isn't weekly is shown as daily with no weekdays.
     */
    fun openEdit(habit: Habit?) {
        val h = habit ?: createEmptyHabit(System.currentTimeMillis())
        val f = parseHabitFreq(h.freq)
        val isWeekly = f?.kind == "w"
        // A negative remindMinutes means no reminder: the switch shows off and 420 is prefilled.
        _state.update {
            it.copy(
                editing = true,
                editId = h.id,
                editName = h.name,
                editFreqKind = if (isWeekly) "w" else "d",
                editWeekdays = if (isWeekly && f != null) f.weekdays else emptyList(),
                editColor = h.color,
                editRemindOn = h.remindMinutes >= 0,
                editRemindMinutes = if (h.remindMinutes >= 0) h.remindMinutes else DEFAULT_REMIND_MINUTES,
                editArchived = h.archived
            )
        }
        // The editor opens at once; the remindable count and the notification permission check
        // arrive in a second update after the IO query.
        viewModelScope.launch {
            val count = withContext(Dispatchers.IO) { countRemindable() }
            val notifBlocked = !Notify.canPostNotifications(getApplication())
            _state.update { it.copy(remindCount = count, notifyBlocked = notifBlocked) }
        }
    }

    fun closeEdit() {
        _state.update { it.copy(editing = false) }
    }

    fun toggleArchived() {
        _state.update { it.copy(archivedOpen = !it.archivedOpen) }
    }

    fun setName(name: String) {
        _state.update { it.copy(editName = name) }
    }

    fun setFreqKind(kind: String) {
        _state.update {
            // Switching to weekly with no days picked seeds the list with HabitStreak.weekdayMon1
            // of the current time, so save's empty-weekdays rule doesn't fire at once; switching
            // back to daily keeps the list.
            if (kind == "w" && it.editWeekdays.isEmpty()) {
                it.copy(
                    editFreqKind = kind,
                    editWeekdays = listOf(HabitStreak.weekdayMon1(System.currentTimeMillis()))
                )
            } else {
                it.copy(editFreqKind = kind)
            }
        }
    }

    fun toggleWeekday(day: Int) {
        _state.update {
            val list = it.editWeekdays.toMutableList()
            // Adds or removes day and re-sorts: [1, 5] with 3 gives [1, 3, 5], then 5 again gives
            // [1, 3].
            if (day in list) list.remove(day) else list.add(day)
            it.copy(editWeekdays = list.sorted())
        }
    }

    fun setColor(color: String) {
        _state.update { it.copy(editColor = color) }
    }

    fun setRemindOn(on: Boolean) {
        _state.update { it.copy(editRemindOn = on) }
    }

    fun setRemindMinutes(minutes: Int) {
        // Picking a time also turns the reminder on; 0..1439 covers one day's minutes, so 1440 or
        // -1 fall back to 420.
        _state.update {
            it.copy(
                editRemindOn = true,
                editRemindMinutes = if (minutes in 0..1439) minutes else DEFAULT_REMIND_MINUTES
            )
        }
    }

    fun setArchived(archived: Boolean) {
        _state.update { it.copy(editArchived = archived) }
    }

    fun save() {
        // Works from the state read at call time, so edits made while the save runs are not
        // stored.
        val s = _state.value
        if (s.busy) return
        // Checks run on the trimmed name and stop at the first failing rule, each leaving a toast
        // and the editor open.
        val name = s.editName.trim()
        if (name.isEmpty()) {
            _state.update { it.copy(toast = "请输入名称") }
            return
        }
        if (name.length > HABIT_NAME_MAX) {
            _state.update { it.copy(toast = "名称最多 30 个字") }
            return
        }
        if (s.editFreqKind == "w" && s.editWeekdays.isEmpty()) {
            _state.update { it.copy(toast = "请选择每周哪几天") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(busy = true) }
            val now = System.currentTimeMillis()
            val freq = serializeHabitFreq(HabitFreq(s.editFreqKind, s.editWeekdays))
            // With the reminder off, HABIT_REMIND_NONE is stored instead of the minutes.
            val remindMin = if (s.editRemindOn) s.editRemindMinutes else HABIT_REMIND_NONE
            val outcome = withContext(Dispatchers.IO) {
                saveOutcome(s, name, freq, remindMin, now)
            }
            // close false keeps the editor open with the failure toast; close true shuts it and
            // reloads.
            _state.update {
                it.copy(editing = !outcome.close, busy = false, toast = outcome.toast)
            }
            if (outcome.close) reload()
        }
    }

    fun deleteEditing() {
        val id = _state.value.editId
        // An id of 0 or below has never been stored, matching persist's create-versus-update test.
        if (id <= 0) return
        viewModelScope.launch {
            // With a Long argument this resolves to a deleteEditing(Long) overload, not this
            // no-argument method.
            withContext(Dispatchers.IO) { deleteEditing(id) }
            _state.update { it.copy(editing = false, toast = "已删除") }
            reload()
        }
    }

    /**
     * Clears the one-off message so it isn't shown again.
     */
    fun consumeToast() {
        _state.update { it.copy(toast = null) }
    }

    /**
     * Everything a full load produces, so reload and toggle can apply it in one state update.
     */
    internal data class Snapshot(
        val habits: List<Habit>,
        val todayItems: List<HabitTodayItem>,
        val heat: HabitHeat,
        val monthDone: Int
    )

    internal suspend fun loadSnapshot(now: Long): Snapshot {
        /**
         * The sweep runs before any read, and the same now drives every query below.
         */
        HabitScheduler.sweepIfNeeded(getApplication(), now)
        val habits = repo.listHabits(true)
        val todayItems = repo.todaySummary(now)
        val ws = Dates.startOfWeek(now)
        // 热力图覆盖本周及之前 11 周，共 12 周
        val gridStart = Dates.addDays(ws, -77L)
        /**
         * 77 is 11 × 7 days back from this week's start and 84 is 12 × 7 days forward from there,
         * so gridEnd falls 7 days after this week's start.
         */
        val gridEnd = Dates.addDays(gridStart, 84L)
        val heat = buildHabitHeat(
            repo.queryLogs(gridStart, gridEnd),
            now
        )
        /**
         * The month count uses its own query over the calendar month, separate from the heat grid
         * range.
         */
        val mStart = Dates.startOfMonth(now)
        val mEnd = Dates.endOfMonth(now)
        val monthLogs = repo.queryLogs(mStart, mEnd)
        /**
         * countHabitDone gets only each log's day start plus the month bounds.
         */
        val monthDone = countHabitDone(monthLogs.map { it.dayStart }, mStart, mEnd)
        return Snapshot(habits, todayItems, heat, monthDone)
    }

    /**
     * Today-only counterpart of loadSnapshot: the same sweep first, then just todaySummary.
     */
    internal suspend fun loadToday(now: Long): List<HabitTodayItem> {
        HabitScheduler.sweepIfNeeded(getApplication(), now)
        return repo.todaySummary(now)
    }

    /**
     * close tells save whether to shut the editor and reload; toast is null on success.
     */
    internal data class PersistOutcome(val close: Boolean, val toast: String?)

    internal suspend fun persist(
        s: HabitUiState,
        name: String,
        freq: String,
        remindMin: Int,
        now: Long
    ): PersistOutcome {
        /**
         * A positive editId updates the stored habit; anything else creates a new one.
         */
        if (s.editId > 0) {
            // A habit missing from the repository returns a failure that keeps the editor open.
            val existing = repo.getHabit(s.editId)
                ?: return PersistOutcome(false, "日课不存在")
            val updated = existing.copy(
                name = name,
                freq = freq,
                color = s.editColor,
                remindMinutes = remindMin,
                archived = s.editArchived
            )
            if (!repo.updateHabit(updated)) return PersistOutcome(false, "保存失败")
            // Archived habits have their reminder cancelled; active ones are re-synced with
            // whether today's day start already has a log.
            if (updated.archived) {
                HabitScheduler.cancel(getApplication(), updated)
            } else {
                val done = repo.isDone(updated.id, Dates.startOfDay(now))
                HabitScheduler.sync(getApplication(), updated, now, done)
            }
        } else {
            // The editor's archived flag isn't applied here, so a new habit keeps
            // createEmptyHabit's value.
            var habit = createEmptyHabit(now).copy(
                name = name,
                freq = freq,
                color = s.editColor,
                remindMinutes = remindMin
            )
            val newId = repo.createHabit(habit)
            if (newId <= 0) return PersistOutcome(false, "保存失败")
            // The stored id replaces the empty habit's before scheduling, and done is false since
            // the habit has no logs yet.
            habit = habit.copy(id = newId)
            HabitScheduler.sync(getApplication(), habit, now, false)
        }
        return PersistOutcome(true, null)
    }
}
