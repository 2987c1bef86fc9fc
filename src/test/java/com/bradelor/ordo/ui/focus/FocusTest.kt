/*
 * Runs the focus timer through MainActivity and checks the result against FocusRepository's totals
 * for today. The first test reads a baseline, starts a 1-minute session on the screen's own
 * FocusViewModel, and advances it with a manual tick past its end. It then expects both the
 * on-screen line and the repository to rise by one session and one minute. The second test
 * abandons a session after confirming and expects the session count unchanged. resetToFreshInstall
 * runs after each test.
 */
package com.bradelor.ordo.ui.focus

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bradelor.ordo.MainActivity
import com.bradelor.ordo.core.FocusTimer
import com.bradelor.ordo.data.FocusRepository
import com.bradelor.ordo.data.OnboardingState
import com.bradelor.ordo.data.resetToFreshInstall
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The focus timer from the Today pill: a finished session is recorded and counted in today's totals. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h2000dp")
class FocusTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Restores fresh-install state after each test, so no focus records or settings carry over to
     * the next one.
     */
    @After
    fun wipe() = resetToFreshInstall(app)

    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Reads the session and minute totals for the day that contains the current time.
     */
    private fun todaySessions() = runBlocking { FocusRepository.get(app).todayTotals(System.currentTimeMillis()) }

    @Test
    fun finishedOneMinuteSessionIsRecordedInTodaysTotals() {
        // A baseline is taken because the test compares deltas, so records already counted today
        // do not break it.
        val before = todaySessions()
        OnboardingState.markDone(app)
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use { scenario ->
            compose.onNodeWithText("专注").performClick()
            // The header matches the baseline exactly. This confirms the screen has loaded the
            // same totals the test read.
            waitForText("今日 ${before.sessions} 次 · ${before.minutes} 分钟")
            // The presets start at 15 minutes; the screen's own ViewModel starts a 1-minute session.
            scenario.onActivity { ViewModelProvider(it)[FocusViewModel::class.java].start(1) }
            waitForText("暂停")
            // The clock moves past the end: the next tick settles the session.
            runBlocking { FocusTimer.peek()!!.onTick(System.currentTimeMillis() + 61_000L) }
            waitForText("今日 ${before.sessions + 1} 次 · ${before.minutes + 1} 分钟")
            compose.onNodeWithText("专注完成").assertExists()
        }
        assertEquals(before.sessions + 1, todaySessions().sessions)
        assertEquals(before.minutes + 1, todaySessions().minutes)
    }

    @Test
    fun abandonAfterConfirmRecordsNothing() {
        val before = todaySessions().sessions
        OnboardingState.markDone(app)
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use {
            compose.onNodeWithText("专注").performClick()
            compose.onNodeWithText("开始专注").performClick()
            waitForText("结束本次专注")
            // The first end request only asks for confirmation. 继续专注 resumes the session, and 暂停
            // showing proves it is still running.
            compose.onNodeWithText("结束本次专注").performClick()
            compose.onNodeWithText("继续专注").performClick()
            compose.onNodeWithText("暂停").assertExists()
            compose.onNodeWithText("结束本次专注").performClick()
            // The second time, 结束并放弃 discards the session, and the screen returns to 开始专注. The
            // session count must then equal the baseline.
            compose.onNodeWithText("结束并放弃").performClick()
            waitForText("开始专注")
        }
        assertEquals(before, todaySessions().sessions)
    }
}
