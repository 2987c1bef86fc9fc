package com.bradelor.ordo.ui.list

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.ui.common.renameTaskTitle

/** Renames a task's title; returns whether the rename was applied. */
internal suspend fun renameTitleOk(
    id: Long,
    title: String,
): Boolean {
    val repo = ServiceLocator.repo
    // The clock is read here, so the caller supplies only the id and title.
    val now = System.currentTimeMillis()
    return renameTaskTitle(repo, id, title, now)
}
