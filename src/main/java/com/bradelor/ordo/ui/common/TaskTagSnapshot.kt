package com.bradelor.ordo.ui.common

/** A task's labels by name. */
data class TaskTagSnapshot(val taskId: Long, val names: List<String>)
