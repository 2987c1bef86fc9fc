/*
 * Stores the arguments of one task card and replays them on demand. Invoking the object with a
 * Composer and an Int forwards all twenty-two fields, followed by that composer and Int, to
 * taskCardCompose14. The references are fixed at construction, so a caller wanting new values must
 * build a new instance.
 */
package com.bradelor.ordo.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.model.TaskCategory

class TaskCardLambda14(
    val task: Task,
    val id: Long,
    val index: Int,
    val title: String,
    val description: String,
    val tags: List<String>,
    val onEdit: (Task) -> Unit,
    val onToggle: (Task) -> Unit,
    val onDelete: ((Task) -> Unit)?,
    val category: TaskCategory,
    val onCategory: (Task, TaskCategory) -> Unit,
    val modifier: Modifier,
    val draggable: Boolean,
    val showTime: Boolean,
    val onSwipe: (Task) -> Unit,
    val onExpandToggle: () -> Unit,
    val onDragStart: (Task) -> Unit,
    val onDragMove: (Int) -> Unit,
    val onNestRequest: (Long, Int) -> Unit,
    val space: Int,
    val indent: Int,
    val extraStart: Int,
) : (Composer?, Int) -> Unit {
    override fun invoke(composer: Composer?, changed: Int) {
        // Several adjacent parameters share a type (the Strings, the (Task) -> Unit callbacks, the
        // trailing Ints), so the compiler will not catch a reordering here.
        taskCardCompose14(
            task, id, index, title, description, tags, onEdit, onToggle, onDelete, category, onCategory, modifier, draggable, showTime, onSwipe, onExpandToggle, onDragStart, onDragMove, onNestRequest, space, indent, extraStart, composer, changed
        )
    }
}
