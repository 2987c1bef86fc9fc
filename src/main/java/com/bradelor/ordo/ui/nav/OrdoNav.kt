/*
 * Keeps a back stack of Route values in saveable Compose state and draws only the top entry,
 * pushing routes from screen callbacks and popping them on close or system back. routeStackSaver
 * turns each route into a colon-separated string and parses those strings back, so the stack is
 * restored after the saved state is reloaded. A non-null pendingRoute string pushes at most one
 * extra screen and is then acknowledged through onRouteConsumed. A single snackbar host shows the
 * messages that child screens send through the shared toast callback.
 */
package com.bradelor.ordo.ui.nav

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.bradelor.ordo.core.SettingsGroup
import com.bradelor.ordo.core.DEFAULT_SETTINGS_GROUP
import com.bradelor.ordo.core.settingsGroupOf
import com.bradelor.ordo.ui.MainScreen
import com.bradelor.ordo.ui.anniv.AnnivScreen
import com.bradelor.ordo.ui.edit.TaskEditScreen
import com.bradelor.ordo.ui.focus.FocusScreen
import com.bradelor.ordo.ui.habit.HabitListScreen
import com.bradelor.ordo.ui.quad.QuadrantScreen
import com.bradelor.ordo.ui.review.ReviewScreen
import com.bradelor.ordo.ui.settings.SettingsRoute
import com.bradelor.ordo.ui.stats.StatsScreen
import com.bradelor.ordo.ui.tpl.TemplateEditScreen
import com.bradelor.ordo.ui.tpl.TemplateListScreen

import kotlinx.coroutines.launch

/**
 * Each route is saved as one string, for example TaskEdit(taskId = 5, draftDay = 0) becomes
 * "edit:5:0" and Annivs(editId = 3, autoNew = true) becomes "anniv:3:1". On restore, strings that
 * match no branch are skipped, and an empty result falls back to a lone Main, so the list handed
 * back is never empty.
 */
internal val routeStackSaver = listSaver<SnapshotStateList<Route>, String>(
    save = { stack ->
        stack.map { route ->
            when (route) {
                Route.Main -> "main"
                is Route.TaskEdit -> "edit:${route.taskId}:${route.draftDay}"
                Route.Habits -> "habits"
                is Route.Focus -> "focus:${route.taskId}"
                Route.Quadrant -> "quad"
                Route.Stats -> "stats"
                Route.Review -> "review"
                is Route.Templates -> "tpl:${route.mode}"
                is Route.TemplateSave -> "tplsave:${route.taskId}"
                is Route.Annivs -> "anniv:${route.editId}:${if (route.autoNew) "1" else "0"}"
                is Route.Settings -> "settings:${route.group.wire}"
            }
        }
    },
    restore = { items ->
        val stack = mutableStateListOf<Route>()
        for (encoded in items) {
            // Exact names are compared whole, and tagged routes are matched by prefix. No prefix
            // here is the start of another one ("tpl:" differs from "tplsave:" at its fourth
            // character), so the order of the branches does not change which branch is taken.
            when {
                encoded == "main" -> stack.add(Route.Main)
                encoded.startsWith("edit:") -> {
                    // A missing or non-numeric field becomes 0L. For example "edit:12:abc"
                    // restores as TaskEdit(taskId = 12, draftDay = 0) and "edit:" restores as
                    // TaskEdit(0, 0).
                    val parts = encoded.removePrefix("edit:").split(*charArrayOf(':'))
                    stack.add(
                        Route.TaskEdit(
                            taskId = parts.getOrNull(0)?.toLongOrNull() ?: 0L,
                            draftDay = parts.getOrNull(1)?.toLongOrNull() ?: 0L,
                        ),
                    )
                }
                encoded == "habits" -> stack.add(Route.Habits)
                encoded.startsWith("focus:") ->
                    stack.add(Route.Focus(encoded.removePrefix("focus:").toLongOrNull() ?: 0L))
                encoded == "quad" -> stack.add(Route.Quadrant)
                encoded == "stats" -> stack.add(Route.Stats)
                encoded == "review" -> stack.add(Route.Review)
                encoded.startsWith("tpl:") ->
                    stack.add(Route.Templates(encoded.removePrefix("tpl:")))
                encoded.startsWith("tplsave:") ->
                    stack.add(Route.TemplateSave(encoded.removePrefix("tplsave:").toLongOrNull() ?: 0L))
                encoded.startsWith("anniv:") -> {
                    // Only the exact text "1" in the second field gives autoNew = true.
                    // "anniv:7:0", "anniv:7:x" and "anniv:7" all restore with editId 7 and autoNew
                    // false.
                    val parts = encoded.removePrefix("anniv:").split(*charArrayOf(':'))
                    stack.add(
                        Route.Annivs(
                            editId = parts.getOrNull(0)?.toLongOrNull() ?: 0L,
                            autoNew = parts.getOrNull(1) == "1",
                        ),
                    )
                }
                // When settingsGroupOf returns null for the saved wire text, the route opens
                // DEFAULT_SETTINGS_GROUP instead of being dropped.
                encoded.startsWith("settings:") ->
                    stack.add(
                        Route.Settings(
                            settingsGroupOf(
                                encoded.removePrefix("settings:")
                            ) ?: DEFAULT_SETTINGS_GROUP
                        )
                    )
            }
        }
        if (stack.isEmpty()) stack.add(Route.Main)
        stack
    },
)

@Composable
fun OrdoRoot(
    pendingRoute: String?,
    onRouteConsumed: () -> Unit,
) {
    // The first composition starts with only Main on the stack. After a restore, the saver
    // supplies the earlier stack instead.
    val routeStack = rememberSaveable(saver = routeStackSaver) {
        mutableStateListOf(Route.Main)
    }
    // The selected tab is kept here, not inside MainScreen, so it is still set when Main is
    // covered by another route and later shown again.
    val mainSelectedTab = rememberSaveable { mutableStateOf("today") }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Remembering the lambda against scope keeps one instance across recompositions. Each call
    // launches its own coroutine that suspends in showSnackbar, so messages sent quickly one after
    // another are shown in turn.
    val toast: (String) -> Unit = remember(scope) {
        { message ->
            scope.launch { snackbarHostState.showSnackbar(message) }
        }
    }

    // Consume la ruta pendiente y avisa cuando ya se ha procesado.
    LaunchedEffect(pendingRoute) {
        // A null value means nothing is pending, and onRouteConsumed is not called. Because the
        // effect is keyed on pendingRoute, it runs again only when that value changes.
        if (pendingRoute == null) return@LaunchedEffect
        when {
            pendingRoute.startsWith("task:") -> {
                val taskId = pendingRoute.removePrefix("task:").toLongOrNull()
                // "task:0", "task:-3" and "task:abc" push nothing, but they are still acknowledged
                // below.
                if (taskId != null && taskId > 0) {
                    routeStack.add(Route.TaskEdit(taskId))
                }
            }
            pendingRoute.startsWith("habit:") -> {
                // Any text after "habit:" is ignored, and the habit list opens without a
                // selection.
                routeStack.add(Route.Habits)
            }
            pendingRoute.startsWith("anniv:") -> {
                // An id that cannot be parsed gives editId 0, so the anniversary screen opens
                // without any entry chosen for editing.
                val editId = pendingRoute.removePrefix("anniv:").toLongOrNull() ?: 0L
                routeStack.add(Route.Annivs(editId = editId, autoNew = false))
            }
        }
        // This runs for every non-null value, including prefixes that no branch recognises, so the
        // caller can clear its pending value.
        onRouteConsumed()
    }

    // The root entry is never removed, so routeStack.last() below always finds an entry.
    val pop: () -> Unit = { if (routeStack.size > 1) routeStack.removeAt(routeStack.lastIndex) }
    // At the root this handler is disabled, so system back falls through to the next enabled
    // handler or to the default back behaviour of the activity.
    BackHandler(enabled = routeStack.size > 1, onBack = pop)

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        when (val route = routeStack.last()) {
            Route.Main -> MainScreen(
                selectedTab = mainSelectedTab.value,
                onTabSelected = { mainSelectedTab.value = it },
                onOpenTask = { id -> routeStack.add(Route.TaskEdit(taskId = id)) },
                onNewTask = { draftDay -> routeStack.add(Route.TaskEdit(taskId = 0L, draftDay = draftDay)) },
                onOpenHabits = { routeStack.add(Route.Habits) },
                onOpenFocus = { id -> routeStack.add(Route.Focus(id)) },
                onOpenQuadrant = { routeStack.add(Route.Quadrant) },
                onOpenTemplates = { mode -> routeStack.add(Route.Templates(mode)) },
                onOpenAnnivs = { autoNew -> routeStack.add(Route.Annivs(editId = 0L, autoNew = autoNew)) },
                onOpenSettings = { group: SettingsGroup -> routeStack.add(Route.Settings(group)) },
                onOpenStats = { routeStack.add(Route.Stats) },
                onOpenReview = { routeStack.add(Route.Review) },
            )
            is Route.TaskEdit -> TaskEditScreen(
                taskId = route.taskId,
                onClose = pop,
                onSaveTemplate = {
                    if (route.taskId > 0) {
                        // A new, unsaved task has taskId 0, so it has no source id for a template,
                        // and the request is ignored.
                        routeStack.add(Route.TemplateSave(route.taskId))
                    }
                },
                draftDay = route.draftDay,
            )
            Route.Habits -> HabitListScreen(onClose = pop, onToast = toast)
            is Route.Focus -> FocusScreen(taskId = route.taskId, onClose = pop)
            Route.Quadrant -> QuadrantScreen(
                onClose = pop,
                onOpenTask = { id -> routeStack.add(Route.TaskEdit(taskId = id)) },
                onToast = toast,
            )
            is Route.Templates -> TemplateListScreen(
                mode = route.mode,
                onClose = pop,
                onToast = toast,
            )
            is Route.TemplateSave -> TemplateEditScreen(
                srcId = route.taskId,
                onClose = pop,
                onToast = toast,
            )
            Route.Stats -> StatsScreen(onBack = pop)
            Route.Review -> ReviewScreen(onClose = pop)
            is Route.Annivs -> AnnivScreen(
                editId = route.editId,
                autoNew = route.autoNew,
                onClose = pop,
            )
            is Route.Settings -> SettingsRoute(
                initialGroup = route.group,
                onBack = pop,
            )
        }
        // The host is placed after the active screen in the Box, so it is drawn above that screen,
        // anchored to the bottom centre.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
}
