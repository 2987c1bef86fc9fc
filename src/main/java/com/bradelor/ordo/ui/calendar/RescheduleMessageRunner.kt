/*
 * Applies one task-menu reschedule choice to a task through applyRescheduleChoice, using the
 * shared repository and the given time, and returns the helper's message string.
 */
package com.bradelor.ordo.ui.calendar

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.ui.common.TaskMenuChoice
import com.bradelor.ordo.ui.common.applyRescheduleChoice

internal class RescheduleMessageRunner(
    private val model: CalendarViewModel,
    private val id: Long,
    private val choice: TaskMenuChoice,
    private val now: Long,
) {
    suspend operator fun invoke(): String =
        applyRescheduleChoice(model.getApplication(), ServiceLocator.repo, id, choice, now)
}
