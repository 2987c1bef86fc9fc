/*
 * Tests for the quadrant board tab, the quadrant matrix screen and the chart hit test. Tasks are
 * put in through ServiceLocator.repo before launch, and each test first deletes every existing
 * task. The window is 400dp by 1600dp, so the board and matrix get a tall area to lay out in.
 * Nodes are located by their bounds in the unmerged semantics tree, and bucket membership is read
 * from positions rather than from the tree. The matrix drop is driven through
 * QuadrantViewModel.applyDrop with a plan from planQuadrantDrop instead of a long-press gesture,
 * then undone with the 撤销 button.
 */
package com.bradelor.ordo.ui.quad

import android.app.Application
import android.content.Intent
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bradelor.ordo.MainActivity
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.PlotPoint
import com.bradelor.ordo.core.QUAD_Q3
import com.bradelor.ordo.core.planQuadrantDrop
import com.bradelor.ordo.core.plotX
import com.bradelor.ordo.core.plotY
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

/** The quadrant board tab (bottom-bar slot 4 by default) and the quadrant matrix screen. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1600dp")
class QuadrantTest {

    /**
     * An empty rule: launch starts MainActivity and the rule attaches to its Compose content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Re-reads the clock on every use, so two reads in one expression can differ by a few
     * milliseconds.
     */
    private val now get() = System.currentTimeMillis()

    @Before
    fun noTasks() {
        // One database instance serves every test in this JVM: start each test without tasks.
        runBlocking { ServiceLocator.repo.deleteByIds(ServiceLocator.repo.queryAll().map { it.id }) }
    }

    private fun launch(): ActivityScenario<MainActivity> {
        // Must precede the launch so the activity opens on the tabs, not onboarding.
        OnboardingState.markDone(app)
        return ActivityScenario.launch(Intent(app, MainActivity::class.java))
    }

    /** Priority 1, due in two hours: important and urgent. */
    private fun insertUrgentImportant(title: String): Long = runBlocking {
        // 2 * 3_600_000L is 7,200,000 ms, two hours past now, which with priority 1 puts the task
        // in 重要且紧急.
        ServiceLocator.repo.insert(createEmptyTask(now).apply { this.title = title; dueAt = now + 2 * 3_600_000L; priority = 1 })
    }

    /**
     * The `!!` fails the test if the task has been deleted.
     */
    private fun task(id: Long): Task = runBlocking { ServiceLocator.repo.queryById(id) }!!

    /**
     * waitForIdle inside each poll lets recomposition and pending coroutine work settle before the
     * check runs; the whole wait gives up after 10 seconds.
     */
    private fun waitUntil(check: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); check() }

    /**
     * Waits until the matcher finds a node, then returns the bounds of every match; passing true
     * searches the unmerged tree, so text inside merged cards is still found.
     */
    private fun boundsOf(m: SemanticsMatcher): List<Rect> {
        waitUntil { compose.onAllNodes(m, true).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodes(m, true).fetchSemanticsNodes().map { it.boundsInRoot }
    }

    @Test
    fun boardPutsPriorityOneDueTodayInUrgentImportantBucket() {
        insertUrgentImportant("报税")
        launch().use {
            // hasClickAction picks the tab item rather than any heading with the same text.
            compose.onNode(hasText("四象限") and hasClickAction()).performClick()
            // Axis and curve off: the four buckets.
            compose.onNode(isToggleable()).performClick()
            // Takes the first of any nodes reading the title as the card.
            val card = boundsOf(hasText("报税")).first()
            val titles = listOf("重要且紧急", "重要不紧急", "紧急不重要", "不重要不紧急").associateWith { boundsOf(hasText(it)).first() }
            // The card's bucket: the title in the card's column (same half) nearest above it.
            val mid = compose.onRoot().fetchSemanticsNode().boundsInRoot.center.x
            // A title qualifies when it lies in the same half of the screen as the card and starts
            // above it; maxBy top picks the closest one. For example, with mid at 200, a card at x
            // 100 and top 500, and left-hand titles with tops 100 and 450, the title at 450 wins.
            val bucket = titles.filterValues { (it.center.x < mid) == (card.center.x < mid) && it.top < card.top }
                .maxBy { it.value.top }.key
            assertEquals("重要且紧急", bucket)
        }
    }

    @Test
    fun matrixDropChangesPriorityAndUndoRestoresIt() {
        val id = insertUrgentImportant("回邮件")
        launch().use { scenario ->
            // The Today pill opens the matrix screen.
            compose.onNode(hasText("象限") and hasClickAction()).performClick()
            waitUntil { compose.onAllNodes(hasText("回邮件"), true).fetchSemanticsNodes().isNotEmpty() }
            // The drop path the long-press gesture ends in: into urgent-but-not-important.
            val plan = planQuadrantDrop(task(id), QUAD_Q3, now)
            // ViewModelProvider keyed on the activity returns the activity-scoped
            // QuadrantViewModel; the drop is applied there directly.
            scenario.onActivity { ViewModelProvider(it)[QuadrantViewModel::class.java].applyDrop(id, plan) }
            // Dropping into QUAD_Q3 leaves the task at priority 2; undo must bring back priority 1
            // with a due time still in the future.
            waitUntil { task(id).priority == 2 }
            waitUntil { compose.onAllNodes(hasText("撤销")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("撤销").performClick()
            waitUntil { task(id).priority == 1 }
            assertTrue(task(id).dueAt > now)
        }
    }

    @Test
    fun matrixShowsDoneTasksOnlyWhenAsked() {
        // A task done now and due in an hour, which would sit in a quadrant if done tasks were
        // shown.
        runBlocking { ServiceLocator.repo.insert(createEmptyTask(now).apply { title = "已寄快递"; dueAt = now + 3_600_000L; done = true; doneAt = now }) }
        launch().use {
            compose.onNode(hasText("象限") and hasClickAction()).performClick()
            waitUntil { compose.onAllNodes(hasText("含已完成")).fetchSemanticsNodes().isNotEmpty() }
            // The unmerged tree is searched, so an absent node means the task is not drawn at all.
            assertTrue(compose.onAllNodes(hasText("已寄快递"), true).fetchSemanticsNodes().isEmpty())
            compose.onNodeWithText("含已完成").performClick()
            // boundsOf fails on timeout, so this waits for the done task to appear once 含已完成 is
            // on.
            boundsOf(hasText("已寄快递"))
        }
    }

    @Test
    fun chartTapOpensNearestDotWithinTouchRadius() {
        // Two points 0.05 apart on x and equal on y, so a tap between them has to choose by
        // distance.
        val a = PlotPoint(1L, 0.20, 0.8, false, 3, 0L)
        val b = PlotPoint(2L, 0.25, 0.8, false, 3, 0L)
        // Scene → screen: p * scale + d, as the canvas draws it.
        val ax = plotX(a.x) * 0.5f + 10f
        val ay = plotY(a.y) * 0.5f + 20f
        // A tap 3 px right of a is nearest to a, so id 1 is expected.
        assertEquals(1L, hitTest(listOf(a, b), ax + 3f, ay, 0.5f, 10f, 20f, 22f))
        // A tap at b's x and 2 px below is nearest to b, giving id 2.
        assertEquals(2L, hitTest(listOf(a, b), plotX(b.x) * 0.5f + 10f, ay + 2f, 0.5f, 10f, 20f, 22f))
        // 40 px below a is beyond the 22 px radius from either point, and 0 is expected when
        // nothing is hit.
        assertEquals(0L, hitTest(listOf(a, b), ax, ay + 40f, 0.5f, 10f, 20f, 22f))
    }
}
