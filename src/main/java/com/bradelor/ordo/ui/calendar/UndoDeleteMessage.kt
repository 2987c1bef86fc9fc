/*
 * Hands the model's application, the shared repository, undo port, undo store and current time to
 * undoLastDelete, and returns its nullable text.
 */
package com.bradelor.ordo.ui.calendar

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.ui.common.undoLastDelete

suspend fun undoDeleteMessage(model: CalendarViewModel): String? =
    undoLastDelete(model.getApplication(), ServiceLocator.repo, ServiceLocator.undoPort, ServiceLocator.undoStore, System.currentTimeMillis())
