/*
 * Captures the current tab id and every navigation callback when constructed, so the object can
 * later be called like a composable with no parameters. Calling it hands all twelve values on to
 * MainScreen.
 */
package com.bradelor.ordo.ui

import androidx.compose.runtime.Composable
import com.bradelor.ordo.core.SettingsGroup

// Runs MainScreen again with the arguments it was first called with
class MainScreenContentLambda(
    private val currentId: String,
    private val onOpenTask: (Long) -> Unit,
    private val onTabSelected: (String) -> Unit,
    private val onNewTask: (Long) -> Unit,
    private val onOpenHabits: () -> Unit,
    private val onOpenFocus: (Long) -> Unit,
    private val onOpenQuadrant: () -> Unit,
    private val onOpenAnnivs: (Boolean) -> Unit,
    private val onOpenSettings: (SettingsGroup) -> Unit,
    private val onOpenTemplates: (String) -> Unit,
    private val onOpenStats: () -> Unit,
    private val onOpenReview: () -> Unit
) {
    @Composable
    operator fun invoke() {
        // The arguments are positional, so their order must match MainScreen's parameter list;
        // swapping two callbacks of the same type would still compile.
        MainScreen(
            currentId, onOpenTask, onTabSelected, onNewTask, onOpenHabits,
            onOpenFocus, onOpenQuadrant, onOpenAnnivs, onOpenSettings,
            onOpenTemplates, onOpenStats, onOpenReview
        )
    }
}
