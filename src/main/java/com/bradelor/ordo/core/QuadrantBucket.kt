/*
 * One quadrant's key, title, hint text and its ordered task list.
 */
package com.bradelor.ordo.core

import com.bradelor.ordo.model.Task

data class QuadrantBucket(val key: String, val title: String, val hint: String, val tasks: List<Task>)
