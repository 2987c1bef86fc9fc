/*
 * Lets MineViewModel undo the last delete by calling an instance like a suspend function.
 */
package com.bradelor.ordo.ui.mine

import android.app.Application
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.ui.common.undoLastDelete

internal class UndoDeleteMessage(
    private val model: MineViewModel,
) {
    /**
     * Passes the application context, ServiceLocator's repo, undo port and undo store, and the
     * current time, then returns undoLastDelete's result.
     */
    suspend operator fun invoke(): String? = undoLastDelete(
        context = model.getApplication<Application>(),
        repo = ServiceLocator.repo,
        port = ServiceLocator.undoPort,
        store = ServiceLocator.undoStore,
        now = System.currentTimeMillis(),
    )
}
