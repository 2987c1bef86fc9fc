/*
 * Inserts the draft task and, only when the returned id is positive, attaches the given tags
 * stamped with now.
 */
package com.bradelor.ordo.ui.today

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.model.Task

internal suspend fun quickAddNewId(draft: Task, tags: List<String>, now: Long): Long {
    val id = ServiceLocator.repo.insert(draft)
    // A non-positive id skips tagging and is passed back unchanged.
    if (id > 0L && tags.isNotEmpty()) {
        ServiceLocator.repo.setTaskTags(id, tags, now)
    }
    return id
}
