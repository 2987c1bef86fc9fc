package com.bradelor.ordo.ui.calendar

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.ui.common.deleteTaskWithUndo

/** Deletes the task with undo support and returns the resulting message. */
internal suspend fun CalendarViewModel.deleteMessage(id: Long): String? =
    deleteTaskWithUndo(getApplication(), ServiceLocator.repo, ServiceLocator.undoStore, id)
