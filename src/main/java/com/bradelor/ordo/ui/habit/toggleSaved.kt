/*
 * Flips the habit's log for the start of today's day, then resyncs its reminder only if that write
 * succeeded.
 */
package com.bradelor.ordo.ui.habit

import android.app.Application
import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.remind.HabitScheduler

internal suspend fun HabitViewModel.toggleSaved(id: Long, today: Long, current: Boolean): Boolean {
    val saved = repo.setLog(id, Dates.startOfDay(today), !current, today)
    if (saved) {
        repo.getHabit(id)?.let {
            // Passes the new done state, so the reminder matches the log.
            HabitScheduler.sync(getApplication<Application>(), it, today, !current)
        }
    }
    return saved
}
