package com.bradelor.ordo.ui.habit

import android.app.Application
import com.bradelor.ordo.remind.HabitScheduler

/** Cancels the reminder before the row goes. */
internal suspend fun HabitViewModel.deleteEditing(id: Long): Boolean {
    repo.getHabit(id)?.let { HabitScheduler.cancel(getApplication<Application>(), it) }
    // The reminder is already cancelled even if this delete returns false.
    return repo.deleteHabit(id)
}
