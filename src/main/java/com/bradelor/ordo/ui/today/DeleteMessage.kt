package com.bradelor.ordo.ui.today

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.ui.common.deleteTaskWithUndo

/** Deletes [id] with undo support and returns the snackbar message. */
suspend fun deleteMessage(model: TodayViewModel, id: Long): String? =
    deleteTaskWithUndo(model.getApplication(), ServiceLocator.repo, ServiceLocator.undoStore, id)
