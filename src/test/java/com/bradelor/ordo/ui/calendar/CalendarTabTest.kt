package com.bradelor.ordo.ui.calendar

import android.app.Application
import android.content.Intent
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bradelor.ordo.MainActivity
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.core.Lunar
import com.bradelor.ordo.core.ZONE_ALLDAY
import com.bradelor.ordo.core.ZONE_GRID
import com.bradelor.ordo.core.dayIndexOf
import com.bradelor.ordo.core.resolveDrop
import com.bradelor.ordo.data.OnboardingState
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.model.createEmptyTask
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The calendar tab (bottom-bar slot 5 by default) driven through MainActivity. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2400dp")
class CalendarTabTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val now get() = System.currentTimeMillis()

    @Before
    fun noTasks() {
        // One database instance serves every test in this JVM: start each test without tasks.
        runBlocking { ServiceLocator.repo.deleteByIds(ServiceLocator.repo.queryAll().map { it.id }) }
    }

    private fun launch(): ActivityScenario<MainActivity> {
        OnboardingState.markDone(app)
        val scenario = ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java))
        compose.onNode(hasText("日历") and hasClickAction()).performClick()
        return scenario
    }

    private fun insert(title: String, dueAt: Long, allDay: Boolean): Long = runBlocking {
        ServiceLocator.repo.insert(createEmptyTask(now).apply { this.title = title; this.dueAt = dueAt; isAllDay = allDay })
    }

    private fun task(id: Long): Task = runBlocking { ServiceLocator.repo.queryById(id) }!!

    private fun waitUntil(check: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); check() }

    private fun bounds(m: SemanticsMatcher, unmerged: Boolean = false): Rect {
        waitUntil { compose.onAllNodes(m, unmerged).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodes(m, unmerged).fetchSemanticsNodes().first().boundsInRoot
    }

    /** A month cell: the clickable node merging its day number and its chips. */
    private fun cell(day: Int) = hasClickAction() and hasText("$day")

    /** Presses the chip [title] in the month grid and drags it onto the cell of [day]. */
    private fun dragChip(title: String, day: Int) {
        val to = bounds(cell(day))
        val chip = bounds(hasText(title), unmerged = true)
        compose.onAllNodes(hasText(title), true)[0].performTouchInput {
            down(center)
            moveBy(to.center - chip.center)
            up()
        }
    }

    @Test
    fun monthChipShowsOnItsDayAndDragMovesIt() {
        val tenth = Dates.addDays(Dates.startOfMonth(now), 9)
        val twelfth = Dates.addDays(tenth, 2)
        val id = insert("交房租", tenth, allDay = true)
        launch().use {
            // The chip sits in the 10th's cell.
            val from = bounds(cell(10) and hasText("交房租"))
            assertTrue(from.contains(bounds(hasText("交房租"), unmerged = true).center))
            // Solar terms come from the lunar table: the month's first term names its day.
            val (y, m) = Dates.formatDate(now).split('-').let { it[0].toInt() to it[1].toInt() }
            val termDay = (1..28).first { Lunar.jieqiOf(y, m, it) != null }
            bounds(cell(termDay) and hasText(Lunar.jieqiOf(y, m, termDay)!!))
            // Press the chip, drag it onto the 12th and let go.
            dragChip("交房租", 12)
            waitUntil { Dates.sameDay(task(id).dueAt, twelfth) }
            assertTrue(task(id).isAllDay)
            bounds(cell(12) and hasText("交房租"))
        }
    }

    @Test
    fun monthDragOfRepeatingTaskIsRefused() {
        val tenth = Dates.addDays(Dates.startOfMonth(now), 9)
        val id = runBlocking {
            ServiceLocator.repo.insert(createEmptyTask(now).apply { title = "晨跑"; dueAt = tenth; isAllDay = true; repeatRule = "d:1::0" })
        }
        launch().use {
            dragChip("晨跑", 12)
            bounds(hasText("重复任务请按系列修改"))
            assertEquals(tenth, task(id).dueAt)
        }
    }

    @Test
    fun weekGridPlacesTimedTaskInItsHourRowAndDropCanBeUndone() {
        val at = Dates.dayAt(now, 15, 0)
        val id = insert("周会", at, allDay = false)
        launch().use { scenario ->
            // The month load has finished once today's cell shows the task.
            bounds(cell(Dates.formatDate(now).takeLast(2).toInt()) and hasText("周会"))
            compose.onNodeWithText("周").performClick()
            val chip = bounds(hasText("周会"), unmerged = true)
            // Hour labels sit in the gutter, left of the day columns (whose headers may show the
            // same number), 2dp below their hour line.
            fun label(h: Int): Rect {
                waitUntil { compose.onAllNodes(hasText("$h"), true).fetchSemanticsNodes().any { it.boundsInRoot.right <= chip.left } }
                return compose.onAllNodes(hasText("$h"), true).fetchSemanticsNodes()
                    .filter { it.boundsInRoot.right <= chip.left }.minBy { it.boundsInRoot.left }.boundsInRoot
            }
            val row15 = label(15).top
            val row16 = label(16).top
            assertTrue("chip top ${chip.top} not in 15:00 row [$row15, $row16)", chip.top >= row15 - 10f && chip.top < row16 - 10f)

            // The drop path the long-press gesture ends in: onto the next day's all-day band.
            val weekStart = Dates.startOfWeek(now)
            val t = task(id)
            val plan = resolveDrop(t, ZONE_ALLDAY, (dayIndexOf(at, weekStart) + 1) % 7, weekStart, ZONE_GRID)
            scenario.onActivity { ViewModelProvider(it)[CalendarViewModel::class.java].drop(id, plan) }
            waitUntil { task(id).isAllDay }
            assertEquals(plan.dueAt, task(id).dueAt)
            waitUntil { compose.onAllNodes(hasText("撤销")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("撤销").performClick()
            waitUntil { !task(id).isAllDay }
            assertEquals(at, task(id).dueAt)
            waitUntil { compose.onAllNodes(hasText("撤销")).fetchSemanticsNodes().isEmpty() }
        }
    }
}
