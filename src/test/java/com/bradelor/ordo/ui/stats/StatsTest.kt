/*
 * One test checks that the stats tab's week view counts only tasks done inside the current week.
 * Because earlier tasks may remain, it first counts existing tasks done in the week span and then
 * expects that count plus 2. It inserts two tasks done now and one done 40 days ago, puts the
 * stats tab into the tab bar, and waits for the new number beside the 完成 label.
 */
package com.bradelor.ordo.ui.stats

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bradelor.ordo.MainActivity
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.StatsRange
import com.bradelor.ordo.core.TAB_QUADRANT
import com.bradelor.ordo.core.TAB_STATS
import com.bradelor.ordo.core.statsRangeSpan
import com.bradelor.ordo.core.tabLabel
import com.bradelor.ordo.data.OnboardingState
import com.bradelor.ordo.data.resetToFreshInstall
import com.bradelor.ordo.model.createEmptyTask
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The stats tab (slot 5): this week's done count leaves out a task done weeks ago. */
@RunWith(AndroidJUnit4::class)
class StatsTest {
    /**
     * An empty rule: the test launches MainActivity itself.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Resets to a fresh install after each test so the inserted tasks do not reach later tests.
     */
    @After
    fun wipe() = resetToFreshInstall(app)

    @Test
    fun weekShowsItsTwoDoneTasks() {
        val now = System.currentTimeMillis()
        // `until` makes span.end exclusive: a task done exactly at span.end is not counted.
        val span = statsRangeSpan(StatsRange.WEEK, now)
        val before = runBlocking { ServiceLocator.repo.queryAll() }.count { it.done && it.doneAt in span.start until span.end }
        runBlocking {
            // 40 * 86_400_000 ms is 40 days, farther back than any week span, so that task must
            // not add to the count.
            for (doneAt in listOf(now, now, now - 40 * 86_400_000L)) {
                ServiceLocator.repo.insert(createEmptyTask(now).apply { title = "t$doneAt"; done = true; this.doneAt = doneAt })
            }
        }
        OnboardingState.markDone(app)
        // Puts TAB_STATS into the bar so its tabLabel can be clicked; without it the tab might
        // have no visible entry.
        ServiceLocator.settings.setTabbar(TAB_QUADRANT, TAB_STATS)
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use {
            compose.onNodeWithText(tabLabel(TAB_STATS)).performClick()
            compose.waitUntil(10_000) {
                // hasAnySibling ties the number to the 完成 label, so another node showing the same
                // number does not satisfy the wait.
                compose.onAllNodes(hasText("${before + 2}") and hasAnySibling(hasText("完成"))).fetchSemanticsNodes().isNotEmpty()
            }
            compose.onNodeWithText("本周").assertExists()
        }
    }
}
