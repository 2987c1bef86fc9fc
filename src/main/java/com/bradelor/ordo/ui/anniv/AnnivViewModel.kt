package com.bradelor.ordo.ui.anniv

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bradelor.ordo.core.ANNIV_CALENDAR_LUNAR
import com.bradelor.ordo.core.ANNIV_CALENDAR_SOLAR
import com.bradelor.ordo.core.ANNIV_LEAP_OFF
import com.bradelor.ordo.core.ANNIV_LEAP_ON
import com.bradelor.ordo.core.ANNIV_MAX
import com.bradelor.ordo.core.ANNIV_REMIND_DAYS_DEFAULT
import com.bradelor.ordo.core.Anniv
import com.bradelor.ordo.core.Lunar
import com.bradelor.ordo.core.annivTitleValid
import com.bradelor.ordo.core.buildItems
import com.bradelor.ordo.core.civilFromOrdinal
import com.bradelor.ordo.core.clampRemindDays
import com.bradelor.ordo.core.toDayOrdinal
import com.bradelor.ordo.core.toDayStart
import com.bradelor.ordo.data.AnniversaryRepository
import com.bradelor.ordo.remind.AnnivScheduler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Anniversary (倒计时) ViewModel: list state plus the add/edit form, held in a `MutableStateFlow`.
 * Repository and scheduler work runs on the IO dispatcher.
 */
class AnnivViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = AnniversaryRepository.get(app)
    // The Application context is safe to keep for the ViewModel's lifetime.
    private val appContext = app.applicationContext

    /** Outcome of [persist]. */
    private sealed interface SaveResult {
        /**
         * Returned only on the add path; edits are never capped.
         */
        data object Limit : SaveResult        // Adding would exceed the cap.
        data object Failed : SaveResult       // Insert/update failed.
        data class Ok(val anniv: Anniv) : SaveResult   // Saved; carries the persisted anniversary (with id).
    }

    private val _state = MutableStateFlow(AnnivUiState())
    val state: StateFlow<AnnivUiState> = _state.asStateFlow()

    /** Full load: list with days attached + total count, stamped with the load time. */
    fun load() {
        viewModelScope.launch {
            val now = System.currentTimeMillis()
            val (items, total) = withContext(Dispatchers.IO) {
                // A failing sweep is only logged so the list still loads.
                try { AnnivScheduler.sweepIfNeeded(appContext, now) } catch (e: Throwable) { Log.w("[AnnivVM]", "sweepIfNeeded failed", e) }
                val items = buildItems(repo.listAnnivs(), now)
                items to repo.countAll()
            }
            // The same now is used for the day counts and loadedAt, so the list and its stamp
            // agree.
            _state.update { it.copy(loading = false, items = items, total = total, now = now) }
        }
    }

    /** Enters add mode (blank form). [now] defaults to the system clock. */
    fun beginNew(now: Long = System.currentTimeMillis()) {
        _state.update {
            it.copy(
                editing = true, editId = 0, title = "",
                date = toDayStart(toDayOrdinal(now)),
                yearly = true, remindDays = ANNIV_REMIND_DAYS_DEFAULT, calendarType = ANNIV_CALENDAR_SOLAR, lunarLeap = ANNIV_LEAP_OFF,
            )
        }
    }

    /** Loads an existing anniversary into the edit form; shows a toast if it no longer exists. */
    fun beginEdit(id: Long) {
        viewModelScope.launch {
            val anniv = withContext(Dispatchers.IO) { repo.get(id) }
            if (anniv == null) {
                _state.update { it.copy(toast = "倒计时不存在", editing = false) }
                return@launch
            }
            _state.update {
                it.copy(
                    editing = true, editId = anniv.id, title = anniv.title,
                    date = anniv.date, yearly = anniv.yearly, remindDays = anniv.remindDays,
                    calendarType = anniv.calendarType, lunarLeap = anniv.lunarLeap,
                )
            }
        }
    }

    fun setTitle(text: String) = _state.update { it.copy(title = text) }

    /** Sets the target date; for a lunar entry the leap flag follows the picked date, otherwise it is 0. */
    fun setDate(ts: Long) = _state.update {
        it.copy(date = ts, lunarLeap = if (it.calendarType == ANNIV_CALENDAR_LUNAR) lunarLeapOf(ts) else ANNIV_LEAP_OFF)
    }

    fun setYearly(on: Boolean) = _state.update { it.copy(yearly = on) }

    /** Calendar type (0 solar / 1 lunar). Lunar keeps the current leap flag; solar forces it to 0. */
    fun setCalendarType(type: Int) = _state.update {
        // Any value other than 1 is treated as solar.
        val t = if (type == ANNIV_CALENDAR_LUNAR) ANNIV_CALENDAR_LUNAR else ANNIV_CALENDAR_SOLAR
        // Switching to lunar keeps whatever flag is already set and does not recompute it from the
        // current date; only setDate derives it.
        it.copy(calendarType = t, lunarLeap = if (t == ANNIV_CALENDAR_LUNAR) it.lunarLeap else ANNIV_LEAP_OFF)
    }

    /** Leap flag (a lunar date's leap month). No effect for a solar date. */
    fun setLunarLeap(on: Boolean) = _state.update { it.copy(lunarLeap = if (on) ANNIV_LEAP_ON else ANNIV_LEAP_OFF) }

    fun setRemindDays(days: Int) = _state.update { it.copy(remindDays = clampRemindDays(days)) }

    /** Closes the edit form. */
    fun cancelEdit() = _state.update { it.copy(editing = false, editId = 0) }

    /**
     * Validates the form (toast on failure), then saves it via [persist]; on success syncs the reminder,
     * reloads and calls [onSaved]. [saving] blocks repeated taps. Add creates a record, edit updates by id.
     */
    fun save(onSaved: () -> Unit) {
        // The coroutine saves this snapshot, so form changes made after the tap are not part of
        // this save.
        val snap = _state.value
        if (snap.saving) return
        val title = snap.title.trim()
        // Validation receives the untrimmed title, while the message choice uses the trimmed one,
        // so a whitespace-only title reports as empty.
        if (!annivTitleValid(snap.title)) {
            val msg = if (title.isEmpty()) "请填写名称" else "名称最多 30 字"
            _state.update { it.copy(toast = msg) }
            return
        }
        // A date of 0 or less means none has been picked.
        if (snap.date <= 0L) { _state.update { it.copy(toast = "请选择日期") }; return }

        // Set before launching, so a second tap that arrives while this save is pending returns at
        // the saving check above.
        _state.update { it.copy(saving = true) }
        viewModelScope.launch {
            val now = System.currentTimeMillis()
            // Record first, then the reminder.
            when (val result = withContext(Dispatchers.IO) { persist(snap, now) }) {
                is SaveResult.Limit -> { _state.update { it.copy(toast = "倒计时最多 50 个", saving = false) }; return@launch }
                is SaveResult.Failed -> { _state.update { it.copy(toast = "保存失败，请重试", saving = false) }; return@launch }
                is SaveResult.Ok -> withContext(Dispatchers.IO) {
                    AnnivScheduler.sync(appContext, result.anniv, now)
                }
            }
            _state.update { it.copy(editing = false, editId = 0, saving = false) }
            // load() starts its own coroutine and returns at once, so onSaved runs before the
            // reloaded list arrives.
            load()
            onSaved()
        }
    }

    /** Deletes an anniversary (cancel its alarm first, then delete the record) and closes the form. */
    fun delete(id: Long) {
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) {
                val anniv = repo.get(id)
                // The record has to be read before deletion because cancelling needs it; a missing
                // record skips the cancel but the delete is still attempted.
                if (anniv != null) AnnivScheduler.cancel(appContext, anniv)
                repo.delete(id)
            }
            // Success clears any pending toast rather than leaving an older message shown.
            _state.update { it.copy(toast = if (ok) null else "删除失败", editing = false, editId = 0) }
            load()
        }
    }

    /**
     * Writes the form as a record (update when editing an existing row, create otherwise).
     * Adding is refused with [SaveResult.Limit] once 50 anniversaries exist; editing is never capped.
     */
    private suspend fun persist(snap: AnnivUiState, now: Long): SaveResult {
        // The existing row supplies createdAt and reminderId on update.
        val existing = if (snap.editId > 0) repo.get(snap.editId) else null
        // An edit whose row has since vanished also lands here with existing == null, so it is
        // written as a new record and counts against the cap.
        if (existing == null && repo.countAll() >= ANNIV_MAX) return SaveResult.Limit
        // The leap flag only applies to a lunar date; a solar date stores 0.
        val lunarOn = snap.calendarType == ANNIV_CALENDAR_LUNAR
        val anniv = Anniv(
            id = snap.editId, title = snap.title.trim(), date = snap.date, yearly = snap.yearly,
            remindDays = clampRemindDays(snap.remindDays),
            createdAt = existing?.createdAt ?: now,
            // Update keeps the existing reminder id; a new record starts at -1.
            reminderId = existing?.reminderId ?: -1,
            calendarType = if (lunarOn) ANNIV_CALENDAR_LUNAR else ANNIV_CALENDAR_SOLAR,
            lunarLeap = if (lunarOn && snap.lunarLeap == ANNIV_LEAP_ON) ANNIV_LEAP_ON else ANNIV_LEAP_OFF,
        )
        return if (existing != null) {
            if (!repo.update(anniv)) SaveResult.Failed else SaveResult.Ok(anniv)
        } else {
            val newId = repo.create(anniv)
            // A non-positive id counts as failure; on success the returned copy carries the real
            // id so the scheduler can key the reminder on it.
            if (newId <= 0L) SaveResult.Failed else SaveResult.Ok(anniv.copy(id = newId))
        }
    }

    fun consumeToast() = _state.update { it.copy(toast = null) }

    /**
     * The leap-month flag of the picked Gregorian date in the Chinese calendar: 1 iff the corresponding
     * lunar month is a leap month, else 0; a date outside the supported range gives 0.
     */
    private fun lunarLeapOf(ts: Long): Int {
        // A non-positive timestamp means no date, which has no leap month.
        if (ts <= 0L) return ANNIV_LEAP_OFF
        val (y, m, d) = civilFromOrdinal(toDayOrdinal(ts))
        return if (Lunar.solarToLunar(y, m, d)?.leap == true) ANNIV_LEAP_ON else ANNIV_LEAP_OFF
    }
}
