/*
 * Deletes a task through the common deleteTaskWithUndo helper and returns the helper's optional
 * message string.
 */
package com.bradelor.ordo.ui.mine

import android.app.Application

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.ui.common.deleteTaskWithUndo

/**
 * The view model's Application is passed along with the shared repository and undo store.
 */
suspend fun deleteSheetTaskMessage(viewModel: MineViewModel, id: Long): String? =
    deleteTaskWithUndo(
        viewModel.getApplication<Application>(),
        ServiceLocator.repo,
        ServiceLocator.undoStore,
        id,
    )
