/*
 * Drives MainActivity from its launcher intent through Compose semantics to check first-run
 * onboarding, a deep-link extra and the saving of the navigation stack. The compose rule is
 * created empty because each test launches its own ActivityScenario, and tabLabels reads the
 * bottom bar by finding every node with the Tab role. Onboarding completion is stored through
 * OnboardingState, so the second launch in the first test and the whole habit test rely on that
 * stored flag.
 */
package com.bradelor.ordo.app

import android.content.Intent
import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bradelor.ordo.MainActivity
import com.bradelor.ordo.core.SettingsGroup
import com.bradelor.ordo.data.OnboardingState
import com.bradelor.ordo.ui.nav.Route
import com.bradelor.ordo.ui.nav.routeStackSaver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * Uses the package manager's launch intent so the activity starts as it would from the home
     * screen; !! fails the test if the package has none.
     */
    private fun launcher(): Intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!

    /**
     * A tab node may carry several text entries, so flatMap keeps all of them in order.
     */
    private fun tabLabels(): List<String> =
        rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }.map { it.text }

    @Test
    fun onboardingThenMainScreenAndSecondStartSkipsIt() {
        ActivityScenario.launch<MainActivity>(launcher()).use {
            // The same label is clicked twice to step through two onboarding pages before the
            // final button.
            rule.onNodeWithText("下一步").performClick()
            rule.onNodeWithText("下一步").performClick()
            rule.onNodeWithText("开始使用").performClick()
            assertEquals(listOf("今天", "四象限", "清单", "日历", "我的"), tabLabels())
        }
        assertTrue(OnboardingState.isDone(context))
        ActivityScenario.launch<MainActivity>(launcher()).use {
            // No skip button means onboarding was not shown again on the second launch.
            rule.onNodeWithText("跳过").assertDoesNotExist()
            assertEquals(5, tabLabels().size)
        }
    }

    @Test
    fun habitExtraOpensHabits() {
        OnboardingState.markDone(context)
        // With onboarding already done, the habitId extra, passed as a string, opens the habit
        // screen directly, where no tab nodes exist.
        ActivityScenario.launch<MainActivity>(launcher().putExtra("habitId", "7")).use {
            rule.onNodeWithText("日课").assertExists()
            assertEquals(emptyList<String>(), tabLabels())
        }
    }

    @Test
    fun routeStackRoundTrips() {
        val routes = listOf(
            Route.Main, Route.TaskEdit(5L, 1_700_000_000_000L), Route.Habits, Route.Focus(3L), Route.Quadrant,
            Route.Stats, Route.Review, Route.Templates("pick"), Route.TemplateSave(9L), Route.Annivs(4L, true),
            Route.Settings(SettingsGroup.entries.last()),
        )
        // SaverScope { true } accepts every value as saveable, so save runs the full encoding; the
        // list mixes routes with and without arguments, including the last SettingsGroup entry.
        val saved = with(routeStackSaver) { SaverScope { true }.save(mutableStateListOf(*routes.toTypedArray())) }!!
        assertEquals(routes, routeStackSaver.restore(saved)!!.toList())
    }
}
