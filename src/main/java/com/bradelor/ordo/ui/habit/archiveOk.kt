package com.bradelor.ordo.ui.habit

import android.app.Application
import com.bradelor.ordo.remind.HabitScheduler

/** Returns whether the row archived; its reminder is cancelled when it did. */
internal suspend fun HabitViewModel.archiveOk(id: Long): Boolean {
    // A failed archive returns early, so the reminder stays scheduled.
    if (!repo.setArchived(id, true)) return false
    // If the row reads back null, nothing is cancelled but true is still returned.
    repo.getHabit(id)?.let { HabitScheduler.cancel(getApplication<Application>(), it) }
    return true
}
