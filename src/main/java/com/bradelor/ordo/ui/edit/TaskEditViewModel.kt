/*
 * Holds the editable form for one task in a StateFlow and changes it through small update methods
 * that the screen calls. start must run first: it either seeds a blank all-day draft for a day, or
 * marks the form as loading and fetches the task, its tag names and, for top-level tasks, its
 * subtasks on the IO dispatcher. The date, reminder and repeat setters keep related fields
 * consistent, and they ignore reminder, nag and repeat changes while there is no due date. Subtask
 * edits are written at once and the child list is then re-queried, while the main fields are
 * persisted only through save.
 */
package com.bradelor.ordo.ui.edit

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.core.displayTagName
import com.bradelor.ordo.core.isValidTagName
import com.bradelor.ordo.core.makeRule
import com.bradelor.ordo.core.normalizeTagName
import com.bradelor.ordo.core.parseRepeat
import com.bradelor.ordo.core.presetRule
import com.bradelor.ordo.core.serializeRepeat
import com.bradelor.ordo.core.shiftStartWithDue
import com.bradelor.ordo.core.startAtForPickedDay
import com.bradelor.ordo.core.startAtForPickedTime
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.model.createEmptyTask
import com.bradelor.ordo.model.sanitizeStartAt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class TaskEditViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Internal rather than private, so code in the same module can write it; the screen observes
     * only the read-only state below.
     */
    internal val _state = MutableStateFlow(TaskEditUiState())
    val state: StateFlow<TaskEditUiState> = _state.asStateFlow()

    /**
     * A taskId of zero or less opens a new draft; a day of zero or less falls back to the current
     * time, which Dates.startOfDay then normalises into an all-day due date.
     */
    fun start(taskId: Long, day: Long = 0L) {
        if (taskId <= 0L) {
            val d = if (day > 0L) day else System.currentTimeMillis()
            _state.value = TaskEditUiState(taskId = 0L, loading = false, dueAt = Dates.startOfDay(d), isAllDay = true)
            loadCategories()
            return
        }
        // Replacing the whole state drops fields left over from an earlier task; loading stays
        // true until load fills the form or sets notFound.
        _state.value = TaskEditUiState(taskId = taskId, loading = true)
        loadCategories()
        load(taskId)
    }

    private fun loadCategories() {
        viewModelScope.launch {
            // Fully qualified because the unqualified name would resolve to this private member
            // and call it recursively.
            val cats = withContext(Dispatchers.IO) { com.bradelor.ordo.ui.edit.loadCategories() }
            _state.update { it.copy(categories = cats) }
        }
    }

    private fun load(taskId: Long) {
        viewModelScope.launch {
            val t = withContext(Dispatchers.IO) { loadTask(taskId) }
            if (t == null) {
                _state.update { it.copy(loading = false, notFound = true) }
                return@launch
            }
            // Subtasks are fetched only when the task is itself top-level (parentId 0), so a
            // subtask opens with an empty child list.
            val kids = if (t.parentId != 0L) emptyList()
            else withContext(Dispatchers.IO) { loadKids(t) }
            val tags = withContext(Dispatchers.IO) { loadTaskTagNames(t) }
            // One update so collectors never see a half-filled form.
            _state.update {
                it.copy(
                    loading = false,
                    notFound = false,
                    title = t.title,
                    note = t.note,
                    dueAt = t.dueAt,
                    startAt = t.startAt,
                    isAllDay = t.isAllDay,
                    remindMinutes = t.remindMinutes,
                    nagMinutes = t.nagMinutes,
                    priority = t.priority,
                    category = t.category,
                    categoryId = t.categoryId,
                    repeatRule = t.repeatRule,
                    parentId = t.parentId,
                    tagNames = tags,
                    children = kids,
                )
            }
        }
    }

    /**
     * Typing clears the error flag that save sets for a blank title.
     */
    fun setTitle(value: String) = _state.update { it.copy(titleError = false, title = value) }
    /**
     * Text past 2000 characters is dropped without notice.
     */
    fun setNote(value: String) = _state.update { it.copy(note = value.take(2000)) }

    fun setDueAt(ts: Long) = _state.update {
        // Inside copy, it.dueAt is still the old due time, so shiftStartWithDue receives both the
        // old and the new value.
        it.copy(dueAt = ts, startAt = shiftStartWithDue(it.startAt, it.dueAt, ts))
    }

    fun setStartAt(ts: Long) = _state.update { it.copy(startAt = ts) }

    fun pickStartTime(hour: Int, minute: Int) = _state.update {
        it.copy(startAt = startAtForPickedTime(it.startAt, it.dueAt, hour, minute))
    }

    fun pickStartDay(pickedDay: Long) = _state.update {
        it.copy(startAt = startAtForPickedDay(it.startAt, it.dueAt, pickedDay))
    }

    fun clearStart() = _state.update { it.copy(startAt = 0L) }

    /**
     * Turning all-day on snaps the due time to its day start and drops the start time; for
     * example, a due time of 14:30 becomes that day's start. Turning it off keeps both values.
     */
    fun setAllDay(on: Boolean) = _state.update { s ->
        val due = if (on && s.dueAt > 0L) Dates.startOfDay(s.dueAt) else s.dueAt
        val start = if (on) 0L else s.startAt
        s.copy(isAllDay = on, dueAt = due, startAt = start)
    }

    /**
     * Reminder and nag values are left as they are.
     */
    fun clearDate() = _state.update { it.copy(dueAt = 0L, startAt = 0L, isAllDay = false) }

    fun setRemind(minutes: Int) {
        // A reminder is accepted only when a due date exists.
        if (_state.value.dueAt <= 0L) return
        _state.update { it.copy(remindMinutes = minutes) }
    }

    fun setNag(minutes: Int) {
        // A nag needs a due date and a reminder other than -1, the value addChild gives new
        // subtasks.
        if (_state.value.dueAt > 0L && _state.value.remindMinutes != -1) {
            _state.update { it.copy(nagMinutes = minutes) }
        }
    }

    fun setPriority(priority: Int) = _state.update { it.copy(priority = priority) }

    fun setCategoryId(categoryId: Long) =
        _state.update { it.copy(categoryId = normalizeCategoryId(categoryId)) }

    fun updateTagInput(value: String) = _state.update { it.copy(tagInput = value) }

    fun addTag() {
        val name = displayTagName(_state.value.tagInput)
        // The input is cleared before validation, so rejected text is discarded while the toast
        // explains why.
        _state.update { it.copy(tagInput = "") }
        if (name.isEmpty()) return
        if (!isValidTagName(name)) {
            _state.update {
                it.copy(toast = "标签最多 20 字，且不能含 # , 、 ;")
            }
            return
        }
        val key = normalizeTagName(name)
        val current = _state.value.tagNames
        // Duplicates are found by normalised key and ignored silently; the list stores the display
        // form.
        if (current.any { normalizeTagName(it) == key }) return
        if (current.size >= 5) {
            _state.update { it.copy(toast = "最多 5 个标签") }
            return
        }
        _state.update { it.copy(tagNames = current + name) }
    }

    fun removeTag(name: String) {
        // Matches the exact display string, not the normalised key.
        _state.update { it.copy(tagNames = it.tagNames.filter { n -> n != name }) }
    }

    fun updateChildInput(value: String) = _state.update { it.copy(childInput = value) }

    fun addChild() {
        val text = _state.value.childInput.trim()
        val pid = _state.value.taskId
        // Subtasks need a saved parent, so a new unsaved task cannot take children.
        if (text.isEmpty() || pid <= 0L) return
        viewModelScope.launch {
            val now = System.currentTimeMillis()
            // Re-read inside the coroutine: the child copies the parent's current unsaved due
            // date, start, all-day flag and categories, with a fixed priority 2 and no reminder.
            val s = _state.value
            val c = createEmptyTask(now).apply {
                title = text
                parentId = pid
                dueAt = s.dueAt
                startAt = if (s.dueAt > 0L) sanitizeStartAt(s.startAt, s.dueAt) else 0L
                isAllDay = s.isAllDay
                category = s.category
                priority = 2
                remindMinutes = -1
                categoryId = s.categoryId
            }
            val newId = withContext(Dispatchers.IO) { addChildNewId(c) }
            // An id of zero or less counts as failure; childInput is kept so the text can be
            // retried.
            if (newId <= 0L) {
                _state.update { it.copy(toast = "添加失败") }
                return@launch
            }
            // The list is re-queried rather than appended to, so its order comes from storage.
            val kids = withContext(Dispatchers.IO) { queryAddChildKids(pid) }
            _state.update { it.copy(children = kids, childInput = "") }
        }
    }

    fun toggleChild(kid: Task) {
        viewModelScope.launch {
            // The write finishes before the re-query, so the refreshed list shows the toggled
            // state.
            withContext(Dispatchers.IO) { setChildDone(kid) }
            val pid = _state.value.taskId
            val kids = withContext(Dispatchers.IO) { queryKids(pid) }
            _state.update { it.copy(children = kids) }
        }
    }

    fun deleteChild(kid: Task) {
        viewModelScope.launch {
            // The deletion finishes before the re-query, so the refreshed list no longer contains
            // the child.
            withContext(Dispatchers.IO) { deleteChildTask(this@TaskEditViewModel, kid) }
            val pid = _state.value.taskId
            val kids = withContext(Dispatchers.IO) { queryDeleteChildKids(pid) }
            _state.update { it.copy(children = kids) }
        }
    }

    fun onPresetRepeat(kind: String) {
        // Repeat needs a due date; "custom" opens or closes the editor instead of setting a rule.
        if (_state.value.dueAt <= 0L) return
        if (kind == "custom") { toggleRepeatPanel(); return }
        _state.update { it.copy(repeatRule = presetRule(kind), repeatExpanded = false) }
    }

    fun toggleRepeatPanel() {
        if (_state.value.repeatExpanded) {
            _state.update { it.copy(repeatExpanded = false) }
            return
        }
        // The editor is seeded from the current rule; an empty or unparsable rule starts as every
        // 1 day with no weekdays and no end date.
        val parsed = parseRepeat(_state.value.repeatRule)
        _state.update {
            if (parsed == null)
                it.copy(repFreq = "d", repInterval = 1, repWeekdays = emptyList(), repUntil = 0L, repUntilOn = false, repeatExpanded = true)
            else
                it.copy(
                    repFreq = parsed.freq, repInterval = parsed.interval,
                    repWeekdays = parsed.byWeekday, repUntil = parsed.until, repUntilOn = parsed.until > 0L, repeatExpanded = true,
                )
        }
    }

    fun setRepFreq(freq: String) = _state.update { it.copy(repFreq = freq) }
    /**
     * Clamped to 1..99, so 99 + 1 stays 99 and 1 - 1 stays 1.
     */
    fun changeInterval(delta: Int) = _state.update { it.copy(repInterval = (it.repInterval + delta).coerceIn(1, 99)) }
    fun toggleWeekday(weekday: Int) = _state.update {
        // The weekday list stays sorted and free of duplicates.
        val wd = if (weekday in it.repWeekdays) it.repWeekdays.filter { x -> x != weekday } else (it.repWeekdays + weekday).sorted()
        it.copy(repWeekdays = wd)
    }
    fun setUntilOn(on: Boolean) = _state.update { it.copy(repUntilOn = on) }
    /**
     * Picking an end date also switches the end on and normalises it to a day start.
     */
    fun setUntil(ts: Long) = _state.update { it.copy(repUntil = Dates.startOfDay(ts), repUntilOn = true) }

    fun applyRepeat() {
        val s = _state.value
        // repUntil survives while the end is switched off, so switching it back on restores the
        // date; only the enabled value goes into the rule.
        val until = if (s.repUntilOn) s.repUntil else 0L
        val rule = makeRule(s.repFreq, s.repInterval, s.repWeekdays, until)
        _state.update { it.copy(repeatRule = serializeRepeat(rule), repeatExpanded = false) }
    }

    fun save(onDone: () -> Unit) {
        val s = _state.value
        // A whitespace-only title is rejected as well.
        if (s.title.trim().isEmpty()) {
            _state.update { it.copy(titleError = true) }
            return
        }
        // The saving flag stops a double tap from starting a second save.
        if (s.saving) return
        _state.update { it.copy(saving = true) }
        // s was captured before saving was set, so the snapshot passed on still has saving =
        // false.
        viewModelScope.launch { saveTaskEdit(s, this@TaskEditViewModel, onDone) }
    }

    fun delete(onDone: () -> Unit) {
        val id = _state.value.taskId
        // An unsaved draft has nothing to delete.
        if (id <= 0L) return
        viewModelScope.launch { deleteTaskAndNotify(id, this@TaskEditViewModel, onDone) }
    }

    /**
     * The screen calls this after showing a toast so that it is not shown again.
     */
    fun consumeToast() = _state.update { it.copy(toast = null) }

    private fun normalizeCategoryId(categoryId: Long): Long =
        if (categoryId < 0L) 0L else categoryId
}
