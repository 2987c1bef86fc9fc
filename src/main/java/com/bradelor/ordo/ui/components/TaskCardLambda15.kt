/*
 * Holds task-card arguments without index, showTime or extraStart, and forwards them to
 * taskCardCompose15 whenever it is invoked with a Composer and an Int. Here draggable, onSwipe and
 * modifier follow the drag callbacks rather than preceding them.
 */
package com.bradelor.ordo.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.model.TaskCategory

class TaskCardLambda15(
    val task: Task,
    val id: Long,
    val title: String,
    val description: String,
    val tags: List<String>,
    val onEdit: (Task) -> Unit,
    val onToggle: (Task) -> Unit,
    val onDelete: ((Task) -> Unit)?,
    val category: TaskCategory,
    val onCategory: (Task, TaskCategory) -> Unit,
    val onExpandToggle: () -> Unit,
    val onDragStart: (Task) -> Unit,
    val onDragMove: (Int) -> Unit,
    val onNestRequest: (Long, Int) -> Unit,
    val draggable: Boolean,
    val onSwipe: (Task) -> Unit,
    val modifier: Modifier,
    val space: Int,
    val indent: Int,
) : (Composer?, Int) -> Unit {
    override fun invoke(composer: Composer?, changed: Int) {
        // Passes fields in this class's own order, which must track taskCardCompose15's signature;
        // space and indent are both Int.
        taskCardCompose15(
            task, id, title, description, tags, onEdit, onToggle, onDelete, category, onCategory, onExpandToggle, onDragStart, onDragMove, onNestRequest, draggable, onSwipe, modifier, space, indent, composer, changed
        )
    }
}
