/*
 * Tests drive the Today tab through MainActivity: tasks are inserted through the repository or
 * typed into quick add, the screen is driven with clicks and gestures, and the repository is
 * polled until the change lands. card finds a task's card by title plus a StateDescription,
 * scrolling the first scrollable container until it exists, and waitUntil idles Compose before
 * each check. titled and task read back what was stored. The window is 400dp by 2400dp, and the
 * swipe test restores the swipe setting in finally because ServiceLocator.settings is shared.
 */
package com.bradelor.ordo.ui.today

import android.app.Application
import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bradelor.ordo.MainActivity
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.core.PlanToday
import com.bradelor.ordo.core.Reschedule
import com.bradelor.ordo.core.SwipeAction
import com.bradelor.ordo.data.OnboardingState
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.model.createEmptyTask
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * The Today tab driven through MainActivity: quick add, day strip, complete, swipe, task menu, rename,
 * multi-select, timeline drop, plan today. The database outlives each test, so tasks are found by title.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2400dp")
class TodayTabTest {

    /**
     * An empty rule: launch starts MainActivity and the rule attaches to its Compose content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val now get() = System.currentTimeMillis()
    /**
     * Recomputed from the clock on each use; tests compare stored due times against it directly.
     */
    private val tomorrow get() = Reschedule.tomorrow(now)

    private fun launch(): ActivityScenario<MainActivity> {
        // Marked before every launch so the activity opens on the tabs.
        OnboardingState.markDone(app)
        return ActivityScenario.launch(Intent(app, MainActivity::class.java))
    }

    /**
     * isAllDay is set whenever dueAt > 0, so a zero due time gives an undated task; priority
     * defaults to 2.
     */
    private fun insert(title: String, dueAt: Long, priority: Int = 2): Long = runBlocking {
        ServiceLocator.repo.insert(createEmptyTask(now).apply {
            this.title = title; this.dueAt = dueAt; isAllDay = dueAt > 0L; this.priority = priority
        })
    }

    private fun task(id: Long): Task = runBlocking { ServiceLocator.repo.queryById(id) }!!
    /**
     * Matches titles exactly over all tasks; since data outlives each test, callers use titles no
     * other test inserts.
     */
    private fun titled(title: String): List<Task> = runBlocking { ServiceLocator.repo.queryAll() }.filter { it.title == title }

    private fun waitFor(matcher: SemanticsMatcher) = compose.waitUntil(5_000) {
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Idles Compose before each check and gives up after 5 seconds.
     */
    private fun waitUntil(check: () -> Boolean) = compose.waitUntil(5_000) { compose.waitForIdle(); check() }

    /** The task card (not a timeline chip or tile): the node that carries the done state, scrolled into view. */
    private fun card(title: String): SemanticsNodeInteraction {
        // Only the card carries a StateDescription, which excludes timeline chips and tiles that
        // show the same title.
        val m = hasText(title) and SemanticsMatcher.keyIsDefined(SemanticsProperties.StateDescription)
        // performScrollToNode throws while the card is absent; runCatching turns that into another
        // poll until it succeeds.
        compose.waitUntil(5_000) { runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(m) }.isSuccess }
        return compose.onNode(m)
    }

    private fun quickAdd(text: String) {
        waitFor(hasSetTextAction())
        // With empty text nothing is typed but 添加 is still clicked, which tests submitting an
        // empty field.
        if (text.isNotEmpty()) compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNode(hasText("添加") and hasClickAction()).performClick()
        compose.waitForIdle()
    }

    @Test
    fun quickAddParsesDateTimeAndTag() {
        launch().use {
            // Expected result: start at Dates.dayAt(tomorrow, 15, 0), title 写周报 and one tag, 工作.
            quickAdd("明天下午3点 写周报 #工作")
            card("写周报").assertExists()
            val t = titled("写周报").single()
            // The start of the block is the parsed time; the block length comes from the settings.
            assertEquals(Dates.dayAt(tomorrow, 15, 0), t.startAt)
            assertTrue(!t.isAllDay && t.dueAt > t.startAt)
            assertEquals(listOf("工作"), runBlocking { ServiceLocator.repo.listTagNames(t.id) })
        }
    }

    @Test
    fun quickAddWithoutDateLandsOnDayPickedInStrip() {
        // The start of today plus three days; tapping that strip cell makes it the day undated
        // quick adds land on.
        val day = Dates.addDays(Dates.startOfDay(now), 3)
        val iso = Dates.formatDate(day)
        launch().use {
            // DayStrip cells are named "M月D日 周X".
            val cell = hasContentDescription(iso.substring(5, 7).trimStart('0') + "月" + iso.substring(8).trimStart('0') + "日", substring = true)
            waitFor(cell)
            compose.onNode(cell).performClick()
            // The picked date's iso text appearing on screen shows the strip selection took
            // effect.
            waitFor(hasText(iso))
            quickAdd("取快递")
            waitUntil { titled("取快递").isNotEmpty() }
            val t = titled("取快递").single()
            assertTrue(t.dueAt == day && t.isAllDay)
        }
    }

    @Test
    fun emptyOrTagOnlyQuickAddIsRefused() {
        launch().use {
            // Counted after launch, so any tasks the app itself creates are already included.
            val before = runBlocking { ServiceLocator.repo.queryAll() }.size
            quickAdd("")
            // A tag with no title is refused like an empty entry: neither call may add a row.
            quickAdd("#工作")
            compose.waitForIdle()
            assertEquals(before, runBlocking { ServiceLocator.repo.queryAll() }.size)
            // The text stays in the field so it can be completed and resent.
            compose.onNode(hasSetTextAction() and hasText("#工作")).assertExists()
        }
    }

    @Test
    fun completeThenUndo() {
        val id = insert("交水费", tomorrow)
        launch().use {
            card("交水费")
            // hasParent ties the checkbox to the 交水费 card, since other cards have a checkbox with
            // the same description.
            compose.onNode(hasContentDescription("未完成，点击标记完成") and hasParent(hasText("交水费"))).performClick()
            waitUntil { task(id).done }
            // Waits for the recomposed done state before clicking it again to undo.
            waitFor(hasContentDescription("已完成，点击取消完成"))
            compose.onNode(hasContentDescription("已完成，点击取消完成") and hasParent(hasText("交水费"))).performClick()
            waitUntil { !task(id).done }
        }
    }

    @Test
    fun longPressMenuMovesToTomorrow() {
        // Due at the start of today as an all-day task; the menu's 明天 should set dueAt to tomorrow
        // and keep it all-day.
        val id = insert("买牛奶", Dates.startOfDay(now))
        launch().use {
            card("买牛奶").performTouchInput { longClick() }
            compose.onNode(hasText("明天") and hasClickAction()).performClick()
            waitUntil { task(id).dueAt == tomorrow }
            assertTrue(task(id).isAllDay)
        }
    }

    @Test
    fun swipeFollowsInteractionPrefs() {
        val a = insert("退订会员", tomorrow)
        val b = insert("回邮件", tomorrow)
        launch().use {
            // A right swipe completes the task under the current settings.
            card("退订会员").performTouchInput { swipeRight() }
            waitUntil { task(a).done }
            // The reload that shows it done gives every card a new key, which drops a swipe still settling.
            waitUntil { card("退订会员").fetchSemanticsNode().config.getOrNull(SemanticsProperties.StateDescription) == "已完成" }
            // Left swipe set to delete instead of the default reschedule.
            ServiceLocator.settings.setSwipe(false, SwipeAction.DELETE)
            // finally puts the left swipe back to reschedule even if the delete check fails, so
            // later tests see that setting.
            try {
                card("回邮件").performTouchInput { swipeLeft() }
                // Deleted means queryById returns null for the id.
                waitUntil { runBlocking { ServiceLocator.repo.queryById(b) } == null }
            } finally {
                ServiceLocator.settings.setSwipe(false, SwipeAction.RESCHEDULE)
            }
        }
    }

    @Test
    fun doubleTapRenames() {
        val id = insert("草稿标题", tomorrow)
        launch().use {
            // A double tap opens an inline editor holding the current title.
            card("草稿标题").performTouchInput { doubleClick() }
            val editor = hasSetTextAction() and hasText("草稿标题")
            waitFor(editor)
            compose.onNode(editor).performTextReplacement("定稿标题")
            // The IME action commits the edit; the title is then read back from the repository.
            compose.onNode(hasSetTextAction() and hasText("定稿标题")).performImeAction()
            waitUntil { task(id).title == "定稿标题" }
        }
    }

    @Test
    fun multiSelectCompletesTwo() {
        val a = insert("任务甲", tomorrow)
        val b = insert("任务乙", tomorrow)
        val c = insert("任务丙", tomorrow)
        launch().use {
            card("任务甲").performTouchInput { longClick() }
            // 多选 from the long-press menu starts selection mode with nothing selected, shown as 已选
            // 0 项.
            compose.onNode(hasText("多选") and hasClickAction()).performClick()
            waitFor(hasText("已选 0 项"))
            // In selection mode a tap on a card selects it instead of opening it.
            card("任务甲").performClick()
            card("任务乙").performClick()
            compose.onNodeWithText("已选 2 项").assertExists()
            // 完成 applies only to the selected cards: a and b end done, c stays undone.
            compose.onNode(hasText("完成") and hasClickAction()).performClick()
            waitUntil { task(a).done && task(b).done }
            assertTrue(!task(c).done)
        }
    }

    @Test
    fun multiSelectDeleteIsUndone() {
        val a = insert("旧草稿", tomorrow)
        launch().use {
            card("旧草稿").performTouchInput { longClick() }
            compose.onNode(hasText("多选") and hasClickAction()).performClick()
            waitFor(hasText("已选 0 项"))
            card("旧草稿").performClick()
            compose.onNode(hasText("删除") and hasClickAction()).performClick()
            // The task is gone from the repository before 撤销 is offered.
            waitUntil { titled("旧草稿").isEmpty() }
            val undo = hasText("撤销") and hasClickAction()
            waitFor(undo)
            compose.onNode(undo).performClick()
            // Undo has to bring back the same row, checked by its original id a, not a copy with a
            // new id.
            waitUntil { titled("旧草稿").singleOrNull()?.id == a }
        }
    }

    @Test
    fun timelineDropGivesTimeblock() {
        // Top priority puts it first among today's all-day tasks, so its chip is one of the two shown.
        val id = insert("写日报", Dates.startOfDay(now), priority = 0)
        launch().use {
            // The chip in the timeline's 待排 band: a node whose only text is the title.
            val chip = SemanticsMatcher("chip") { it.config.getOrNull(SemanticsProperties.Text)?.map { t -> t.text } == listOf("写日报") }
            compose.waitUntil(5_000) {
                // Scrolls the lazy list to the item keyed today_timeline; runCatching lets the
                // poll continue while no such list exists yet.
                runCatching { compose.onNode(hasScrollToKeyAction()).performScrollToKey("today_timeline") }
                compose.onAllNodes(chip).fetchSemanticsNodes().isNotEmpty()
            }
            compose.onNode(chip).performTouchInput {
                // Holding for 1,000 ms of event time starts the long-press drag; the chip is then
                // moved up 100dp and 1 px more before release.
                down(center)
                advanceEventTime(1_000)
                moveBy(Offset(0f, -100.dp.toPx()))
                moveBy(Offset(0f, -1f))
                up()
            }
            // A start time above 0 shows the drop gave the task a time block.
            waitUntil { task(id).startAt > 0L }
            val t = task(id)
            // The block must be timed, on today, and end after it starts.
            assertTrue(!t.isAllDay && Dates.sameDay(t.startAt, now) && t.dueAt > t.startAt)
        }
    }

    @Test
    fun planTodaySheetMovesTask() {
        // Long overdue, so it heads the plan queue (overdue first, oldest first).
        val id = insert("整理发票", Dates.addDays(Dates.startOfDay(now), -400))
        launch().use {
            // substring = true because the banner text holds more than 计划今天.
            val banner = hasText("计划今天", substring = true) and hasClickAction()
            waitFor(banner)
            compose.onNode(banner).performClick()
            val thisWeek = hasText("本周") and hasClickAction()
            waitFor(thisWeek)
            // In the sheet the task title is plain text; excluding click actions keeps the banner
            // or a card from matching.
            compose.onNode(hasText("整理发票") and hasClickAction().not()).assertExists()
            compose.onNode(thisWeek).performClick()
            // Choosing 本周 sets the due time to exactly PlanToday.thisWeek(now).
            waitUntil { task(id).dueAt == PlanToday.thisWeek(now) }
        }
    }
}
