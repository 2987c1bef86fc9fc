package com.bradelor.ordo.ui.common

/**
 * The prompt for the pending delete-undo, or null when nothing is pending. Carries a [token] so
 * two back-to-back deletes that produce the *same* message (deleting "孕检" then another
 * "孕检") still retrigger the snackbar `LaunchedEffect` — a bare `message: String` key wouldn't,
 * because its value didn't change.
 */
data class UndoPrompt(val message: String, val token: Long)
