package com.bradelor.ordo.ui.common

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch

/** The undo snackbar's action label. */
const val UNDO_ACTION_LABEL = "撤销"

/**
 * Adapts a [SnackbarHostState] into the [UndoToast] seam: [UndoToast.show] becomes
 * `scope.launch { showSnackbar(message, Undo, Long) }`, invoking onUndo iff the user tapped
 * Undo. Stable across recomposition (keyed on the host + scope).
 */
@Composable
fun rememberUndoToast(host: SnackbarHostState): UndoToast {
    val scope = rememberCoroutineScope()
    // Keyed on host and scope, so recomposition reuses the same toast.
    return remember(host, scope) {
        UndoToast { message, onUndo ->
            scope.launch {
                val result = host.showSnackbar(
                    message = message,
                    actionLabel = UNDO_ACTION_LABEL,
                    duration = SnackbarDuration.Long,
                )
                // A timeout or swipe gives Dismissed, so only a tap on the action undoes.
                if (result == SnackbarResult.ActionPerformed) onUndo()
            }
        }
    }
}

/**
 * Fires the pending undo snackbar once per [prompt], then calls [TaskUndoHost.consumeUndo]. The
 * action invokes [TaskUndoHost.undoDelete].
 */
@Composable
fun UndoSnackbarEffect(
    prompt: UndoPrompt?,
    undoHost: TaskUndoHost,
    toast: UndoToast,
) {
    // Keyed on the whole prompt, so a new token restarts the effect even when the message repeats;
    // a null prompt does nothing.
    LaunchedEffect(prompt) {
        prompt ?: return@LaunchedEffect
        toast.show(prompt.message) { undoHost.undoDelete() }
        // With the toast from rememberUndoToast, show returns once the snackbar is launched, so
        // this runs at once and undoDelete can still fire later.
        undoHost.consumeUndo()
    }
}
