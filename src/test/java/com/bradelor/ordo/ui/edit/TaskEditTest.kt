/*
 * Drives the task editor and templates end to end through MainActivity, then checks the outcome
 * directly in ServiceLocator.repo, TemplateRepository, NagScheduler and the shadowed AlarmManager.
 * Each test seeds tasks with insert, opens the editor from the "+" button or by passing a stored
 * id through launch, and waits for the stored task to load before typing. Tests end with
 * saveAndClose so that the repository is read only after the save has finished. No cleanup runs in
 * this class, so checks find tasks by title or id rather than counting all rows;
 * emptyTitleIsRefused is the exception and compares a count taken before and after within one
 * test.
 */
package com.bradelor.ordo.ui.edit

import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bradelor.ordo.MainActivity
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.core.makeRule
import com.bradelor.ordo.core.presetRule
import com.bradelor.ordo.core.serializeRepeat
import com.bradelor.ordo.data.TemplateRepository
import com.bradelor.ordo.data.OnboardingState
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.model.createEmptyTask
import com.bradelor.ordo.remind.NagScheduler
import java.time.ZoneId
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The task editor and templates, driven through MainActivity (FAB, `taskId` deep link, List tab). */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h2000dp")
class TaskEditTest {

    /**
     * An empty rule, because each test starts the activity itself through ActivityScenario and
     * chooses its own intent.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * With the default id of 0 no extra is added and the activity opens on its usual screen; a
     * positive id adds EXTRA_TASK_ID so that the editor opens on that stored task. Onboarding is
     * marked done before every launch.
     */
    private fun launch(taskId: Long = 0L): ActivityScenario<MainActivity> {
        OnboardingState.markDone(app)
        val intent = Intent(app, MainActivity::class.java)
        if (taskId > 0L) intent.putExtra(MainActivity.EXTRA_TASK_ID, taskId)
        return ActivityScenario.launch(intent)
    }

    /**
     * Only the title, parent and due time are set on top of createEmptyTask; parentId 0 and dueAt
     * 0 keep the empty task's defaults. The id returned by repo.insert is what the tests later
     * pass to launch and to queryById.
     */
    private fun insert(title: String, parentId: Long = 0L, dueAt: Long = 0L): Long = runBlocking {
        val t = createEmptyTask(System.currentTimeMillis()).apply {
            this.title = title; this.parentId = parentId; this.dueAt = dueAt
        }
        ServiceLocator.repo.insert(t)
    }

    /**
     * This matches titles exactly. Callers use single(), so a second task with the same title left
     * in the shared repository would fail the check.
     */
    private fun tasksTitled(title: String): List<Task> = runBlocking { ServiceLocator.repo.queryAll() }.filter { it.title == title }

    /**
     * Polls for up to 15 s until at least one node shows exactly this text.
     */
    private fun waitForText(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** The header shows while the task still loads; a tap before the load ends is undone or refused. */
    private fun waitForLoaded(title: String) = compose.waitUntil(15_000) {
        // Only an editable field that already holds the stored title proves the load has ended;
        // the header alone does not.
        compose.onAllNodes(hasSetTextAction() and hasText(title)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Taps a text in the editor's scrolling body. */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** Taps a text outside a scrolling column (top bar, dialog, tab bar). */
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()

    /** Saves and waits until the editor has closed (the save has run to its end). */
    private fun saveAndClose(header: String) {
        // The header text only disappears when the editor closes, which happens after the save
        // completes, so the repository reads that follow see the saved row.
        tap("保存")
        compose.waitUntil(15_000) { compose.onAllNodesWithText(header).fetchSemanticsNodes().isEmpty() }
    }

    /** An action text of the template row named [name]. */
    private fun rowAction(name: String, action: String) = compose.onNode(hasText(action) and hasAnyAncestor(hasText(name)))

    /** The first text field of the editor is the title. */
    private fun titleField() = compose.onAllNodes(hasSetTextAction())[0]

    @Test
    fun createWithDateTimeTagRepeatAndSubtaskThenReopen() {
        // Creates a new task through the editor, then reopens it twice. The first reopen adds a
        // subtask, and the second checks that every field was restored.
        launch().use {
            waitForText("+")
            // More than one node can read "+", so the first one is taken.
            compose.onAllNodesWithText("+")[0].performClick()
            waitForText("新建任务")
            titleField().performTextInput("买菜")
            // Time: all-day off, then 10:00 from the clock dial.
            compose.onNode(isToggleable()).performScrollTo().performClick()
            // With all-day switched off, the time row shows 00:00. Tapping it opens the dial,
            // where 10 hours is chosen by its content description and then confirmed.
            click("00:00")
            compose.onNodeWithContentDescription("10 hours").performClick()
            compose.onNodeWithText("确定").performClick()
            compose.onNode(hasSetTextAction() and hasText("输入标签后回车添加")).performTextInput("家务")
            // Field 0 is the title and field 1 is the tag input. The IME action commits the typed
            // tag, and 281 then expects exactly ["家务"].
            compose.onAllNodes(hasSetTextAction())[1].performImeAction()
            click("每天")
            saveAndClose("新建任务")
        }
        // single() also asserts that the save produced one task, not a duplicate.
        val saved = tasksTitled("买菜").single()
        assertEquals("10:00", Dates.formatTime(saved.dueAt))
        assertEquals(presetRule("day"), saved.repeatRule)
        assertEquals(listOf("家务"), runBlocking { ServiceLocator.repo.listTagNames(saved.id) })

        // Subtasks need a saved task: reopen it from the deep link and add one.
        launch(saved.id).use {
            waitForLoaded("买菜")
            compose.onNode(hasSetTextAction() and hasText("添加子任务（回车输入更多）")).performScrollTo().performTextInput("鸡蛋")
            // The subtask input is the third text field, after the title and the tag field. The
            // IME action adds the typed subtask.
            compose.onAllNodes(hasSetTextAction())[2].performImeAction()
            waitForText("鸡蛋")
            saveAndClose("编辑任务")
        }
        launch(saved.id).use {
            waitForText("编辑任务")
            // The date is shown in the same format that Dates.formatDate produces, so the expected
            // text is built with it.
            waitForText(Dates.formatDate(saved.dueAt))
            compose.onNodeWithText("10:00").assertExists()
            compose.onNodeWithText("家务").assertExists()
            compose.onNodeWithText("鸡蛋").performScrollTo().assertExists()
        }
        assertEquals(listOf("鸡蛋"), runBlocking { ServiceLocator.repo.queryChildren(saved.id) }.map { it.title })
    }

    @Test
    fun customWeeklyRepeatFromPanel() {
        // The task gets a due date of the start of today before the custom repeat panel is used.
        val id = insert("周会", dueAt = Dates.startOfDay(System.currentTimeMillis()))
        launch(id).use {
            waitForLoaded("周会")
            click("自定义…")
            click("周")
            click("一")
            click("应用")
            saveAndClose("编辑任务")
        }
        // Both sides are compared as serialized strings, so any difference in encoding fails, not
        // only a different rule.
        assertEquals(serializeRepeat(makeRule("w", 1, listOf(1), 0L)), runBlocking { ServiceLocator.repo.queryById(id) }?.repeatRule)
    }

    @Test
    fun subtasksToggleAndDelete() {
        val id = insert("搬家")
        insert("打包", parentId = id)
        insert("叫车", parentId = id)
        launch(id).use {
            // Two open children give the progress 0/2. Ticking the first ○ gives 1/2.
            waitForText("0/2")
            compose.onAllNodesWithText("○")[0].performScrollTo().performClick()
            waitForText("1/2")
            // This takes the index of the still-open child in queryChildren order, on the
            // assumption that the ✕ buttons appear in that same order. Deleting it leaves one done
            // child out of one, shown as 1/1.
            val open = runBlocking { ServiceLocator.repo.queryChildren(id) }.indexOfFirst { !it.done }
            compose.onAllNodesWithText("✕")[open].performScrollTo().performClick()
            waitForText("1/1")
        }
        assertEquals(listOf(true), runBlocking { ServiceLocator.repo.queryChildren(id) }.map { it.done })
    }

    @Test
    fun editTitle() {
        val id = insert("旧标题")
        launch(id).use {
            waitForLoaded("旧标题")
            // Replacement clears the old title instead of appending to it.
            titleField().performTextReplacement("新标题")
            saveAndClose("编辑任务")
        }
        assertEquals("新标题", runBlocking { ServiceLocator.repo.queryById(id) }?.title)
    }

    @Test
    fun deleteRemovesTaskAndChildren() {
        val id = insert("要删的")
        // The child nags from tomorrow 10:00 on.
        val kid = insert("子任务", parentId = id, dueAt = Dates.dayAt(Dates.startOfDay(System.currentTimeMillis()) + 86_400_000L, 10, 0))
        // True if NagScheduler reports the child scheduled under either 2 or 3.
        fun nagging() = NagScheduler.isScheduled(app, kid, 2) || NagScheduler.isScheduled(app, kid, 3)
        runBlocking {
            // The child is given remindMinutes 0 and nagMinutes 10, stored, and then synced, so
            // its nag is armed before the editor opens.
            val child = ServiceLocator.repo.queryById(kid)!!.apply { remindMinutes = 0; nagMinutes = 10 }
            ServiceLocator.repo.upsertFull(child)
            NagScheduler.syncTask(app, ServiceLocator.repo, child, System.currentTimeMillis())
        }
        // This precondition makes the later assertFalse meaningful: the nag was really armed
        // before the parent was deleted.
        assertTrue(nagging())
        launch(id).use {
            waitForLoaded("要删的")
            // 删除任务 only opens a confirmation, and 删除 confirms it. The wait polls the repository
            // instead of the UI.
            click("删除任务")
            compose.onNodeWithText("删除").performClick()
            compose.waitUntil(15_000) { runBlocking { ServiceLocator.repo.queryById(id) } == null }
        }
        // Deleting the parent also removed its child row and cancelled the child's nag.
        assertNull(runBlocking { ServiceLocator.repo.queryById(kid) })
        assertFalse(nagging())
    }

    @Test
    fun confirmingTheDatePickerEastOfUtcKeepsTheDay() {
        // Both the JVM default zone and Dates.zone are moved east of UTC. The finally block
        // restores both so that later tests in the same JVM keep the original zone.
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
        Dates.zone = ZoneId.of("Asia/Shanghai")
        try {
            val day = Dates.addDays(Dates.startOfDay(System.currentTimeMillis()), 3)
            val id = runBlocking {
                ServiceLocator.repo.insert(createEmptyTask(System.currentTimeMillis()).apply { title = "体检"; dueAt = day; isAllDay = true })
            }
            launch(id).use {
                waitForLoaded("体检")
                // Opening the picker on the shown date and confirming it without a change must
                // leave the day the same. The check compares formatted dates, not milliseconds.
                click(Dates.formatDate(day))
                tap("确定")
                saveAndClose("编辑任务")
            }
            assertEquals(Dates.formatDate(day), Dates.formatDate(runBlocking { ServiceLocator.repo.queryById(id) }!!.dueAt))
        } finally {
            TimeZone.setDefault(zone)
            Dates.zone = zone.toZoneId()
        }
    }

    @Test
    fun savingWithReminderSchedulesAlarm() {
        // Tomorrow at 10:00, so an on-time reminder still lies in the future and an alarm can be
        // set.
        val due = Dates.dayAt(Dates.startOfDay(System.currentTimeMillis()) + 86_400_000L, 10, 0)
        val id = insert("开会", dueAt = due)
        launch(id).use {
            waitForLoaded("开会")
            click("准时")
            saveAndClose("编辑任务")
        }
        // After the save, the task carries a reminderId of 0 or more, and the shadow AlarmManager
        // holds at least one alarm.
        assertTrue(runBlocking { ServiceLocator.repo.queryById(id) }!!.reminderId >= 0)
        assertTrue(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.isNotEmpty())
    }

    @Test
    fun emptyTitleIsRefused() {
        launch().use {
            waitForText("+")
            compose.onAllNodesWithText("+")[0].performClick()
            waitForText("新建任务")
            // The count is taken inside the test, so tasks left by other tests do not matter.
            val before = runBlocking { ServiceLocator.repo.queryAll() }.size
            tap("保存")
            // Idling lets any save triggered by the tap run. The editor must still be open, and
            // the title field must carry the Error semantics.
            compose.waitForIdle()
            compose.onNodeWithText("新建任务").assertExists()
            titleField().assert(SemanticsMatcher.keyIsDefined(SemanticsProperties.Error))
            assertEquals(before, runBlocking { ServiceLocator.repo.queryAll() }.size)
        }
    }

    @Test
    fun saveAsTemplateThenGenerate() {
        val id = insert("周报", dueAt = Dates.startOfDay(System.currentTimeMillis()))
        insert("收集数据", parentId = id)
        insert("写总结", parentId = id)
        launch(id).use {
            waitForLoaded("周报")
            click("存为模板")
            waitForText("模板名称")
            // The name dialog is prefilled with the task title. The test waits until the field
            // holds 周报 before saving.
            compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction() and hasText("周报")).fetchSemanticsNodes().isNotEmpty() }
            tap("保存")
            waitForText("编辑任务")
            tap("取消")
            // The snackbar 已存为模板 covers the tab bar until it goes.
            compose.mainClock.advanceTimeBy(10_000)
            compose.waitUntil(15_000) { compose.onAllNodesWithText("已存为模板").fetchSemanticsNodes().isEmpty() }
            tap("清单")
            waitForText("从模板新建")
            tap("从模板新建")
            waitForText("周报")
            tap("周报")
            // Generating from the template adds a second task titled 周报. Below, the copy must have
            // a higher id than the source and carry both subtask titles, sorted for a stable
            // comparison.
            compose.waitUntil(15_000) { tasksTitled("周报").size == 2 }
        }
        val copy = tasksTitled("周报").single { it.id != id }
        val kids = runBlocking { ServiceLocator.repo.queryChildren(copy.id) }.map { it.title }.sorted()
        assertEquals(listOf("写总结", "收集数据"), kids)
        assertTrue(copy.id > id)
    }

    @Test
    fun manageTemplatesRenameReorderDelete() {
        // Templates are created directly through TemplateRepository. names() reads their rows in
        // display order, which the reorder check relies on.
        val templates = TemplateRepository(ServiceLocator.repo)
        val now = System.currentTimeMillis()
        runBlocking {
            templates.createFromTask(insert("甲"), "甲", now)
            templates.createFromTask(insert("乙"), "乙", now)
        }
        fun names() = runBlocking { templates.rowViews() }.map { it.name }
        launch().use {
            waitForText("清单")
            tap("清单")
            waitForText("管理模板 ›")
            tap("管理模板 ›")
            waitForText("乙")
            rowAction("甲", "改名").performClick()
            // This matcher requires a single editable node on screen, and that node is the rename
            // field.
            compose.onNode(hasSetTextAction()).performTextReplacement("丙")
            tap("确定")
            compose.waitUntil(15_000) { "丙" in names() }
            val before = names().indexOf("丙")
            // The test waits for the ↓ control on the renamed row before tapping it. Moving down
            // shifts 丙 one place later in rowViews order.
            compose.waitUntil(15_000) { compose.onAllNodes(hasText("↓") and hasAnyAncestor(hasText("丙"))).fetchSemanticsNodes().isNotEmpty() }
            rowAction("丙", "↓").performClick()
            compose.waitUntil(15_000) { names().indexOf("丙") == before + 1 }
            rowAction("乙", "删除").performClick()
            // The dialog ancestor tells the confirming 删除 apart from the row's own 删除 action.
            compose.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()
            compose.waitUntil(15_000) { "乙" !in names() }
        }
    }
}
