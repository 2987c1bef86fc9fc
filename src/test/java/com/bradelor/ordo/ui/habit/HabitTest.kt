/*
 * Runs habits through MainActivity after setting the tab bar so that the habit tab is present.
 * openHabits opens the tab and its new-habit editor, and each test types a name, optionally
 * switches on the reminder, and saves. Habit rows do not merge their texts, so inRowOf finds a
 * control by vertical overlap with the row's title, and waitForRow retries that lookup until it
 * succeeds. Results are read back through HabitRepository, and resetToFreshInstall clears
 * everything after each test.
 */
package com.bradelor.ordo.ui.habit

import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bradelor.ordo.MainActivity
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.TAB_HABIT
import com.bradelor.ordo.core.TAB_QUADRANT
import com.bradelor.ordo.core.tabLabel
import com.bradelor.ordo.data.HabitRepository
import com.bradelor.ordo.data.OnboardingState
import com.bradelor.ordo.data.resetToFreshInstall
import com.bradelor.ordo.data.OrdoDatabase
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Habits through the habit tab (slot 5): create, check in, streak; an empty name is refused. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h2000dp")
class HabitTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @After
    fun wipe() = resetToFreshInstall(app)

    private fun openHabits(): ActivityScenario<MainActivity> {
        OnboardingState.markDone(app)
        // Sets the bar to TAB_QUADRANT and TAB_HABIT, then taps the habit tab by its tabLabel.
        ServiceLocator.settings.setTabbar(TAB_QUADRANT, TAB_HABIT)
        val scenario = ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java))
        compose.onNodeWithText(tabLabel(TAB_HABIT)).performClick()
        waitForText("日课热力图")
        // The heading 日课热力图 marks the tab as loaded. The last "+" on screen opens the editor, and
        // 编辑中 confirms that it is open.
        compose.onAllNodesWithText("+").onLast().performClick()
        waitForText("编辑中")
        return scenario
    }

    private fun waitForText(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** The node reading [label] on the row of [title]: rows are not merged, so it is found by position. */
    private fun inRowOf(title: String, label: String): SemanticsNodeInteraction {
        // The row is the topmost node showing the title. A label counts as in the row when its
        // vertical span overlaps the row's span.
        val row = compose.onAllNodesWithText(title).fetchSemanticsNodes().minBy { it.boundsInRoot.top }.boundsInRoot
        val nodes = compose.onAllNodesWithText(label)
        // If no label overlaps the row, indexOfFirst returns -1 and the lookup throws. waitForRow
        // catches this through runCatching and polls again.
        return nodes[nodes.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.top < row.bottom && it.boundsInRoot.bottom > row.top }]
    }

    private fun waitForRow(title: String, label: String) = compose.waitUntil(5_000) {
        runCatching { inRowOf(title, label).assertExists() }.isSuccess
    }

    /**
     * Lists habits with the argument true and reads them fresh from the database on each call.
     */
    private fun habits() = runBlocking { HabitRepository(OrdoDatabase.get(app)).listHabits(true) }

    @Test
    fun createCheckInAndUndo() {
        openHabits().use {
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("早起")
            compose.onNodeWithText("保存").performScrollTo().performClick()
            waitForRow("早起", "○")
            // Tapping ○ checks in for today, and the streak then reads 🔥 1 天. Tapping the ✓ that
            // replaces it undoes the check-in and brings ○ back.
            inRowOf("早起", "○").performClick()
            waitForRow("早起", "🔥 1 天")
            // Tapping again undoes today's check-in.
            inRowOf("早起", "✓").performClick()
            waitForRow("早起", "○")
        }
        // The flow must create exactly one habit with this name.
        assertEquals(1, habits().count { it.name == "早起" })
    }

    @Test
    fun reminderOnSchedulesAlarm() {
        openHabits().use {
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("读书")
            // The only toggleable node in the editor is used to turn the reminder on before
            // saving.
            compose.onNode(isToggleable()).performClick()
            compose.onNodeWithText("保存").performScrollTo().performClick()
            waitForRow("读书", "○")
        }
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        assertTrue(alarms.isNotEmpty())
    }

    @Test
    fun emptyNameIsRefused() {
        // An empty name must keep the editor open and add no habit, so the count before and after
        // must match.
        val before = habits().size
        openHabits().use {
            compose.onNodeWithText("保存").performScrollTo().performClick()
            compose.waitForIdle()
            compose.onNodeWithText("编辑中").assertExists()
        }
        assertEquals(before, habits().size)
    }
}
