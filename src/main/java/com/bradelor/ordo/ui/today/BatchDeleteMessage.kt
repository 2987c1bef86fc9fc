package com.bradelor.ordo.ui.today

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.ui.common.deleteTasksWithUndo

/** Deletes [ids] as one batch with undo support; returns the resulting message. */
suspend fun batchDeleteMessage(model: TodayViewModel, ids: List<Long>): String? =
    deleteTasksWithUndo(model.getApplication(), ServiceLocator.repo, ServiceLocator.undoStore, ids)
