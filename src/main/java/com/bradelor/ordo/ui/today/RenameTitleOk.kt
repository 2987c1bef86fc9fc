package com.bradelor.ordo.ui.today

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.ui.common.renameTaskTitle

/** Renames task [id] to [title]; returns true when the rename succeeded. */
suspend fun renameTitleOk(id: Long, title: String): Boolean =
    renameTaskTitle(ServiceLocator.repo, id, title, System.currentTimeMillis())
