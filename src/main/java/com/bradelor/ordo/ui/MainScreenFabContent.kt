package com.bradelor.ordo.ui

import androidx.compose.runtime.Composable
import com.bradelor.ordo.ui.components.OrdoFab

internal class MainScreenFabContent(
    private val currentId: String,
    private val onNewTask: (Long) -> Unit,
    private val newTaskDay: () -> Long
) {
    @Composable
    operator fun invoke() {
        // The add button is hidden on the stats, habit and focus tabs
        if (currentId != "stats" && currentId != "habit" && currentId != "focus") {
            // newTaskDay is read on each click, not when this content is built, so the day is
            // current.
            OrdoFab(onClick = { onNewTask(newTaskDay()) })
        }
    }
}
