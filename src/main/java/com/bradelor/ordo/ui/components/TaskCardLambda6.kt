/*
 * Keeps a task card's arguments, including the hasChildren and collapsed flags, and forwards them
 * to taskCardCompose6 on each invocation with a Composer and an Int. Unlike the other card
 * holders, onDragMove here takes the Task along with the Int.
 */
package com.bradelor.ordo.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.model.TaskCategory

class TaskCardLambda6(
    val task: Task,
    val id: Long,
    val onEdit: (Task) -> Unit,
    val onToggle: (Task) -> Unit,
    val title: String,
    val description: String,
    val tags: List<String>,
    val category: TaskCategory,
    val hasChildren: Boolean,
    val collapsed: Boolean,
    val onDelete: ((Task) -> Unit)?,
    val onExpandToggle: () -> Unit,
    val showTime: Boolean,
    val onDragStart: (Task) -> Unit,
    val onDragMove: (Task, Int) -> Unit,
    val modifier: Modifier,
    val space: Int,
    val indent: Int,
    val extraStart: Int,
) : (Composer?, Int) -> Unit {
    override fun invoke(composer: Composer?, changed: Int) {
        // hasChildren and collapsed are adjacent Booleans, so swapping them would compile
        // silently.
        taskCardCompose6(
            task, id, onEdit, onToggle, title, description, tags, category, hasChildren, collapsed, onDelete, onExpandToggle, showTime, onDragStart, onDragMove, modifier, space, indent, extraStart, composer, changed
        )
    }
}
