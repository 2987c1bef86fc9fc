/*
 * Passes the application, shared repository, undo port, undo store and current time to
 * undoLastDelete, and returns its nullable message.
 */
package com.bradelor.ordo.ui.calendar

import android.app.Application
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.ui.common.undoLastDelete

internal suspend fun CalendarViewModel.undoDeleteMessage(): String? {
    val app = getApplication<Application>()
    val r = ServiceLocator.repo
    return undoLastDelete(app, r, ServiceLocator.undoPort, ServiceLocator.undoStore, System.currentTimeMillis())
}
