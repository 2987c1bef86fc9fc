package com.bradelor.ordo.ui.common

import com.bradelor.ordo.model.Task

/**
 * One deletion with everything needed to put it back: the rows, their labels, and the root's
 * title for the snackbar.
 */
data class DeletedBundle(
    val rootId: Long,
    val title: String,
    val tasks: List<Task>,
    val tags: List<TaskTagSnapshot>,
)
