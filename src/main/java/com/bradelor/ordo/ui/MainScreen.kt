package com.bradelor.ordo.ui

import androidx.compose.foundation.layout.height
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.SettingsGroup
import com.bradelor.ordo.core.TabItem
import com.bradelor.ordo.core.tabbarItems
import com.bradelor.ordo.ui.common.LocalUiPrefs
import com.bradelor.ordo.ui.common.rememberUndoToast
import com.bradelor.ordo.ui.theme.Dimens
import com.bradelor.ordo.ui.theme.OrdoTokens
import com.bradelor.ordo.ui.today.TodayViewModel
import kotlinx.coroutines.launch

/**
 * Host chrome for the top-level tabs: a scaffold with a bottom bar that switches tab while
 * each tab keeps its own state ([rememberSaveableStateHolder] saves it across tab switches),
 * one snackbar host, and one FAB.
 *
 * [selectedTab] is hoisted to the caller; [onTabSelected] reports tab changes back.
 */
@Composable
internal fun MainScreen(
    selectedTab: String,
    onOpenTask: (Long) -> Unit,
    onTabSelected: (String) -> Unit,
    onNewTask: (Long) -> Unit,
    onOpenHabits: () -> Unit = {},
    onOpenFocus: (Long) -> Unit = {},
    onOpenQuadrant: () -> Unit = {},
    onOpenAnnivs: (focus: Boolean) -> Unit = {},
    onOpenSettings: (SettingsGroup) -> Unit = {},
    onOpenTemplates: (String) -> Unit = {},
    onOpenStats: () -> Unit = {},
    onOpenReview: () -> Unit = {},
) {
    val colors = OrdoTokens.colors
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Remembered per scope so screens get a stable callback. Each message launches in this scope,
    // is cancelled when MainScreen leaves composition, and waits its turn behind any snackbar
    // already shown.
    val toast: (String) -> Unit = remember(scope) {
        { message: String -> scope.launch { snackbarHostState.showSnackbar(message) } }
    }
    val undoToast = rememberUndoToast(snackbarHostState)
    // Created here, not inside TodayScreen, so the FAB can read the Today day selection whichever
    // tab is showing.
    val todayViewModel: TodayViewModel = viewModel()

    val uiPrefs = ServiceLocator.settings.state.collectAsStateWithLifecycle().value
    val tabbar = ServiceLocator.settings.tabbar.collectAsStateWithLifecycle().value
    // tabbarItems must return at least one tab, because the fallback below calls first(), which
    // throws on an empty list.
    val tabs = tabbarItems(tabbar)
    // The selected tab may no longer be in the bar; fall back to the first tab so we never
    // render a tab that isn't in the bar.
    val activeTab = (tabs.find { it.id == selectedTab } ?: tabs.first()).id
    // Runs after composition, so the fallback tab is already drawn; this only pushes the corrected
    // id back to the caller. It is keyed on activeTab, so it fires once per change, not on every
    // recomposition.
    LaunchedEffect(activeTab) { if (activeTab != selectedTab) onTabSelected(activeTab) }

    // Day handed to the FAB: only the Today tab has a per-day selection to pass on; elsewhere 0L.
    val selectedDayForFab: () -> Long = remember(activeTab, todayViewModel) {
        { if (activeTab == "today") todayViewModel.state.value.selectedDay else 0L }
    }

    // Content below is keyed by tab id, so ids must be unique and stable. Each id's
    // rememberSaveable state is restored when that tab is shown again.
    val holder = rememberSaveableStateHolder()
    // Composition-local so leaf composables read the user's display prefs without
    // prop-drilling through every list.
    CompositionLocalProvider(LocalUiPrefs provides uiPrefs) {
        Scaffold(
            bottomBar = { MainScreenBottomBarContent(tabs, activeTab, onTabSelected)() },
            snackbarHost = { MainScreenSnackbarContent(snackbarHostState)() },
            floatingActionButton = { MainScreenFabContent(activeTab, onNewTask, selectedDayForFab)() },
            // `bgPage` (screen) rather than `bgCard` (container), which the bottom bar uses.
            containerColor = colors.bgPage,
        ) { padding ->
            MainScreenPaddingContent(
                holder, activeTab, onOpenTask, toast, undoToast, onNewTask, onOpenHabits, onOpenFocus,
                onOpenQuadrant, onOpenAnnivs, onOpenReview, todayViewModel, onOpenTemplates, onOpenStats,
                onOpenSettings,
            )(padding)
        }
    }
}

@Composable
internal fun OrdoBottomBar(
    items: List<TabItem>,
    selectedId: String,
    onTabSelected: (String) -> Unit,
) {
    val c = OrdoTokens.colors
    // Zero tonal elevation keeps bgCard as the bar colour, with no elevation tint.
    NavigationBar(
        modifier = Modifier.height(Dimens.bottomBarHeight),
        containerColor = c.bgCard,
        tonalElevation = 0.dp,
    ) {
        for (item in items) {
            // Compares against activeTab, not the caller's selectedTab, so the highlight matches
            // the rendered content even before the fallback sync reaches the caller.
            val selected = item.id == selectedId
            // The icon has no content description, so the label text is the item's only name for
            // accessibility.
            NavigationBarItem(
                selected = selected,
                onClick = { onTabSelected(item.id) },
                icon = {
                    // The tab icon is a text glyph.
                    Text(
                        text = item.icon,
                        color = if (selected) c.brand else c.textSecondary,
                    )
                },
                label = {
                    Text(
                        text = item.label,
                        color = if (selected) c.brand else c.textSecondary,
                    )
                },
                colors = NavigationBarItemDefaults.colors(indicatorColor = c.brandLight),
            )
        }
    }
}
