/*
 * Checks end to end that a yearly lunar anniversary shows in the countdown list with the days left
 * to its next solar date. The test stores one anniversary anchored at the first date in midAutumn
 * and computes the expected label from that table. It then launches MainActivity and opens the
 * countdown card's full list from Today. After each test the database and settings are put back as
 * after a fresh install, since both outlive a test in this JVM.
 */
package com.bradelor.ordo.ui.anniv

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bradelor.ordo.MainActivity
import com.bradelor.ordo.core.Anniv
import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.data.AnniversaryRepository
import com.bradelor.ordo.data.OnboardingState
import com.bradelor.ordo.data.resetToFreshInstall
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Countdowns from Today's card: a lunar yearly 八月十五 shows the days left to its next solar date. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h2000dp")
class AnnivTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @After
    fun wipe() = resetToFreshInstall(app)

    /** 中秋 (lunar 8/15) in the solar calendar. */
    private val midAutumn = listOf(
        "2024-09-17", "2025-10-06", "2026-09-25", "2027-09-15", "2028-10-03", "2029-09-22", "2030-09-12",
        "2031-10-01", "2032-09-19",
    ).map(LocalDate::parse)

    @Test
    fun lunarYearlyCountdownShowsDaysLeft() {
        // Today in Dates.zone, the zone the anchor below is also built in.
        val today = LocalDate.now(Dates.zone)
        val next = midAutumn.first { !it.isBefore(today) }
        val days = ChronoUnit.DAYS.between(today, next)
        // A zero difference gets its own label. Otherwise the label carries the count, so 10 days
        // away gives "还有 10 天".
        val expected = if (days == 0L) "就是今天" else "还有 $days 天"
        // Local midnight of the earliest listed date, in epoch milliseconds.
        val anchor = midAutumn.first().atStartOfDay(Dates.zone).toInstant().toEpochMilli()
        val count = runBlocking {
            AnniversaryRepository.get(app).create(
                Anniv(title = "中秋", date = anchor, yearly = true, remindDays = -1, createdAt = 1L, calendarType = 1),
            )
            // The total count goes into the list header text checked below.
            AnniversaryRepository.get(app).countAll()
        }
        // Marked done before launch, as after a first run.
        OnboardingState.markDone(app)
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use {
            // Matches a 全部 › node that has a 倒计时 sibling.
            val all = hasText("全部 ›") and hasAnySibling(hasText("倒计时"))
            compose.waitUntil(10_000) { compose.onAllNodes(all).fetchSemanticsNodes().isNotEmpty() }
            // Habit and countdown cards both end in 全部 ›; the countdown card comes second.
            compose.onAllNodes(all).onLast().performScrollTo().performClick()
            // Waits for the list header that carries the stored count.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("共 $count 个 · 按剩余天数").fetchSemanticsNodes().isNotEmpty() }
            // One clickable row holds the title and its days left.
            compose.onNode(hasText("中秋") and hasText(expected)).assertExists()
        }
    }
}
