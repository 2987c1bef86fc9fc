package com.bradelor.ordo.ui.common

/** Shows a transient undo affordance. */
fun interface UndoToast {
    /** Shows [message] with an undo action that runs [onUndo]. */
    fun show(message: String, onUndo: () -> Unit)
}
