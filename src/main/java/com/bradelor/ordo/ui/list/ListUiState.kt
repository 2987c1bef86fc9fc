/*
 * Holds one immutable snapshot of the list screen, grouping smart task buckets, the expanded
 * section, search input and results, category creation input and one-shot toast or undo prompts;
 * each change yields a new instance through the data-class copy, and the defaults describe an
 * empty, idle screen.
 */
package com.bradelor.ordo.ui.list

import com.bradelor.ordo.core.isTagSearch
import com.bradelor.ordo.core.searchKeywords
import com.bradelor.ordo.model.CategoryCount
import com.bradelor.ordo.model.ChildStat
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.model.TaskCategory
import com.bradelor.ordo.ui.common.UndoPrompt

/** List screen state. */
data class ListUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val now: Long = 0,
    val categoryCounts: List<CategoryCount> = emptyList(),
    val smartOverdue: List<Task> = emptyList(),
    val smartToday: List<Task> = emptyList(),
    val smartNoDate: List<Task> = emptyList(),
    val expandedKey: String = "",
    val expandedTasks: List<Task> = emptyList(),
    val childStats: List<ChildStat> = emptyList(),
    val tagChips: Map<Long, List<String>> = emptyMap(),
    val categories: Map<Long, TaskCategory> = emptyMap(),
    val query: String = "",
    val searching: Boolean = false,
    val searchResults: List<Task> = emptyList(),
    val creatingCategory: Boolean = false,
    val newCategoryName: String = "",
    val toast: String? = null,
    val undo: UndoPrompt? = null,
    val tick: Int = 0,
) {
    /**
     * Computed from query on every read, with no backing field, so it always matches query after
     * copy(); a tag search or at least one keyword turns it on.
     */
    val searchActive: Boolean get() = isTagSearch(query) || searchKeywords(query).isNotEmpty()
}
