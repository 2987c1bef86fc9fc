/*
 * Holds, in one immutable value, everything the task edit screen shows or collects: loading,
 * saving and error flags, the task's own fields, category and tag lists, child tasks, repeat
 * settings and an optional toast message.
 */
package com.bradelor.ordo.ui.edit

import com.bradelor.ordo.model.Task
import com.bradelor.ordo.model.TaskCategory

/**
 * Every field is a val, so a change is made with copy() naming only the altered fields, and value
 * equality means a copy with nothing changed equals the old state.
 */
data class TaskEditUiState(
    val taskId: Long = 0, val loading: Boolean = false, val notFound: Boolean = false,
    val saving: Boolean = false, val titleError: Boolean = false, val title: String = "",
    val note: String = "", val dueAt: Long = 0, val startAt: Long = 0, val isAllDay: Boolean = false,
    val remindMinutes: Int = -1, val nagMinutes: Int = 0, val priority: Int = 2,
    val category: String = "work", val categoryId: Long = 0, val categories: List<TaskCategory> = emptyList(),
    val repeatRule: String = "", val parentId: Long = 0, val tagNames: List<String> = emptyList(),
    val tagInput: String = "", val children: List<Task> = emptyList(), val childInput: String = "",
    val repFreq: String = "d", val repInterval: Int = 1, val repWeekdays: List<Int> = emptyList(),
    val repUntil: Long = 0, val repUntilOn: Boolean = false, val repeatExpanded: Boolean = false,
    val toast: String? = null,
)
