/*
 * One test walks the daily review from Today's review row: an undone task due today is moved to
 * tomorrow, and the review is completed. Setup logs a review for today, so the row shows
 * REVIEW_ENTRY_DONE_TEXT, and inserts two all-day tasks due today, one of them done. inRowOf finds
 * a row's action by vertical overlap with the title. After each test, resetToFreshInstall wipes
 * the app's data, and the last check runs after the activity has closed.
 */
package com.bradelor.ordo.ui.review

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bradelor.ordo.MainActivity
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.core.REVIEW_ENTRY_DONE_TEXT
import com.bradelor.ordo.core.reviewActionLabel
import com.bradelor.ordo.data.OnboardingState
import com.bradelor.ordo.data.resetToFreshInstall
import com.bradelor.ordo.model.createEmptyTask
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The daily review from Today's review row: an undone task moved to tomorrow. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h2000dp")
class ReviewTest {
    /**
     * An empty rule: the test launches MainActivity itself and the rule attaches to its Compose
     * content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Wipes app state after each test, so data inserted here does not reach later tests in the
     * same JVM.
     */
    @After
    fun wipe() = resetToFreshInstall(app)

    /**
     * Polls up to 10 seconds for any node with the text and throws if none appears.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }


    /** The node reading [label] on the row of [title]: rows are not merged, so it is found by position. */
    private fun inRowOf(title: String, label: String): SemanticsNodeInteraction {
        // Uses the topmost node showing the title as the row, in case the title appears more than
        // once.
        val row = compose.onAllNodesWithText(title).fetchSemanticsNodes().minBy { it.boundsInRoot.top }.boundsInRoot
        val nodes = compose.onAllNodesWithText(label)
        // Picks the first label node whose vertical span overlaps the row. For a row from 100 to
        // 160, a label spanning 120 to 150 matches, but one from 170 to 200 does not.
        return nodes[nodes.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.top < row.bottom && it.boundsInRoot.bottom > row.top }]
    }


    @Test
    fun undoneTaskMovesToTomorrow() {
        val now = System.currentTimeMillis()
        val today = Dates.startOfDay(now)
        // id is the value of the block's last expression, the insert of 写日报, the undone task.
        val id = runBlocking {
            // A review already logged today keeps the row visible at any hour.
            ServiceLocator.repo.insertReviewLog(today, "", now)
            ServiceLocator.repo.insert(createEmptyTask(now).apply { title = "整理邮件"; dueAt = today; isAllDay = true; done = true; doneAt = now })
            ServiceLocator.repo.insert(createEmptyTask(now).apply { title = "写日报"; dueAt = today; isAllDay = true })
        }
        OnboardingState.markDone(app)
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use {
            waitForText(REVIEW_ENTRY_DONE_TEXT)
            compose.onNodeWithText(REVIEW_ENTRY_DONE_TEXT).performScrollTo().performClick()
            waitForText("写日报")
            // Due today and done today: listed once under the done tasks.
            assertEquals(1, compose.onAllNodesWithText("整理邮件").fetchSemanticsNodes().size)
            // reviewActionLabel("tomorrow") gives the action's visible text, clicked on the 写日报
            // row only.
            inRowOf("写日报", reviewActionLabel("tomorrow")).performClick()
            compose.onNodeWithText("完成复盘").performScrollTo().performClick()
            compose.waitUntil(5_000) {
                // Succeeds once the due time is at or after the start of tomorrow.
                runBlocking { ServiceLocator.repo.queryById(id) }!!.dueAt >= Dates.addDays(today, 1)
            }
        }
        // Checks the day exactly: startOfDay of the stored due time must equal tomorrow, whatever
        // its time of day.
        assertEquals(Dates.addDays(today, 1), Dates.startOfDay(runBlocking { ServiceLocator.repo.queryById(id) }!!.dueAt))
    }
}
