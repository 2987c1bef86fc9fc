package com.bradelor.ordo.ui.habit

import android.app.Application
import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.remind.HabitScheduler

/** Un-archives the row and re-syncs its reminder with today's done state. */
internal suspend fun HabitViewModel.restoreOk(id: Long, today: Long): Boolean {
    if (!repo.setArchived(id, false)) return false
    // The done state is read by start of day, the key toggleSaved uses when writing logs.
    repo.getHabit(id)?.let { h ->
        HabitScheduler.sync(
            getApplication<Application>(), h, today,
            repo.isDone(id, Dates.startOfDay(today)),
        )
    }
    return true
}
