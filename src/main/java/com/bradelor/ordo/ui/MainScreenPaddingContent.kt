/*
 * Draws the main screen's body inside the given inner padding and picks one tab's content from the
 * current tab id. The stored callbacks, the toast functions and the TodayViewModel are passed
 * through to whichever tab is chosen. Each tab's remembered state is scoped by the saveable state
 * holder, so switching away and back keeps it.
 */
package com.bradelor.ordo.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.bradelor.ordo.core.SettingsGroup
import com.bradelor.ordo.ui.calendar.CalendarTab
import com.bradelor.ordo.ui.common.UndoToast
import com.bradelor.ordo.ui.focus.FocusScreen
import com.bradelor.ordo.ui.habit.HabitListScreen
import com.bradelor.ordo.ui.list.ListTab
import com.bradelor.ordo.ui.mine.MineTab
import com.bradelor.ordo.ui.quad.QuadrantBoardTab
import com.bradelor.ordo.ui.stats.StatsScreen
import com.bradelor.ordo.ui.today.TodayTab
import com.bradelor.ordo.ui.today.TodayViewModel

/**
 * The SaveableStateHolder must be the same instance across recompositions, or the per-tab saved
 * state is lost when the tab changes.
 */
internal class MainScreenPaddingContent(
    private val saveableStateHolder: SaveableStateHolder,
    private val currentId: String,
    private val onOpenTask: (Long) -> Unit,
    private val toast: (String) -> Unit,
    private val undoToast: UndoToast,
    private val onNewTask: (Long) -> Unit,
    private val onOpenHabits: () -> Unit,
    private val onOpenFocus: (Long) -> Unit,
    private val onOpenQuadrant: () -> Unit,
    private val onOpenAnnivs: (Boolean) -> Unit,
    private val onOpenReview: () -> Unit,
    private val todayViewModel: TodayViewModel,
    private val onOpenTemplates: (String) -> Unit,
    private val onOpenStats: () -> Unit,
    private val onOpenSettings: (SettingsGroup) -> Unit
) {
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // fillMaxSize comes before padding, so the box takes all the space and insets only its
        // content; the content is pinned to the top-left.
        Box(
            Modifier.fillMaxSize().padding(innerPadding),
            contentAlignment = Alignment.TopStart
        ) {
            // Each tab keeps its own saved state, keyed by the tab id
            saveableStateHolder.SaveableStateProvider(key = currentId) {
                // Any id other than the seven listed falls through to MineTab, so an unknown id
                // shows that tab. FocusScreen gets 0L and an empty callback, HabitListScreen gets
                // an empty callback, and those three screens plus StatsScreen take a trailing
                // true. MineTab's focus and anniversary entries are wrapped to call
                // onOpenFocus(0L) and onOpenAnnivs(false).
                when (currentId) {
                    "today" -> TodayTab(
                        onOpenTask, toast, undoToast, onNewTask, onOpenHabits, onOpenFocus,
                        onOpenQuadrant, onOpenAnnivs, onOpenReview, todayViewModel
                    )
                    "calendar" -> CalendarTab(onOpenTask, toast, undoToast, onNewTask)
                    "quadrant" -> QuadrantBoardTab(onOpenTask, toast, undoToast)
                    "list" -> ListTab(onOpenTask, toast, undoToast, onOpenTemplates, onNewTask)
                    "focus" -> FocusScreen(0L, {}, true)
                    "habit" -> HabitListScreen({}, toast, true)
                    "stats" -> StatsScreen(onOpenStats, true)
                    else -> MineTab(
                        onOpenTask,
                        onOpenSettings,
                        onOpenStats,
                        { onOpenFocus(0L) },
                        onOpenHabits,
                        onOpenReview,
                        { onOpenAnnivs(false) },
                        onOpenQuadrant
                    )
                }
            }
        }
    }
}
