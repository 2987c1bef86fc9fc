/*
 * Applies a reschedule menu choice to one task through applyRescheduleChoice, using the view
 * model's Application and the shared repository.
 */
package com.bradelor.ordo.ui.mine

import android.app.Application

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.ui.common.TaskMenuChoice
import com.bradelor.ordo.ui.common.applyRescheduleChoice

/**
 * The caller supplies now, unlike sibling wrappers that read System.currentTimeMillis themselves.
 */
suspend fun rescheduleSheetTaskMessage(
    viewModel: MineViewModel,
    id: Long,
    choice: TaskMenuChoice,
    now: Long,
): String? =
    applyRescheduleChoice(viewModel.getApplication<Application>(), ServiceLocator.repo, id, choice, now)
