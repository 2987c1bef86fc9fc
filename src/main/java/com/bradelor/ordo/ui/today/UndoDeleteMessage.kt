/*
 * Passes the application, repository, undo port, undo store and current time to the shared undo
 * helper, returning its optional message.
 */
package com.bradelor.ordo.ui.today

import android.app.Application
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.ui.common.undoLastDelete

internal suspend fun TodayViewModel.undoDeleteMessage(): String? =
    undoLastDelete(getApplication<Application>(), ServiceLocator.repo, ServiceLocator.undoPort, ServiceLocator.undoStore, System.currentTimeMillis())
