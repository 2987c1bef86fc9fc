package com.bradelor.ordo.ui.common

/**
 * The small surface the delete-undo snackbar needs from a ViewModel.
 */
interface TaskUndoHost {
    /** Undo the pending delete. */
    fun undoDelete()

    /** Called once the pending undo prompt has been shown. */
    fun consumeUndo()
}
