/*
 * Exercises the List tab through MainActivity: live search, the inline row for adding a category,
 * and category groups with done/total progress. Tests either insert tasks and categories through
 * ServiceLocator.repo before openList or create them in the UI, then wait on text until the reload
 * shows. A group row is one merged clickable node, so it is matched by its name and progress
 * together. resetToFreshInstall clears the data after each test.
 */
package com.bradelor.ordo.ui.list

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bradelor.ordo.MainActivity
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.data.OnboardingState
import com.bradelor.ordo.data.resetToFreshInstall
import com.bradelor.ordo.model.createEmptyTask
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The List tab through MainActivity: live search and the inline new-category row. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h2000dp")
class ListTabTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @After
    fun wipe() = resetToFreshInstall(app)

    private fun openList(): ActivityScenario<MainActivity> {
        OnboardingState.markDone(app)
        val scenario = ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java))
        // 清单 is the tab label. ＋ 分类 appearing means the list has rendered.
        compose.onNodeWithText("清单").performClick()
        waitForText("＋ 分类")
        return scenario
    }

    private fun waitForText(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Reads category names straight from the repository, independent of the UI.
     */
    private fun categoryNames() = runBlocking { ServiceLocator.repo.listCategories() }.map { it.name }

    @Test
    fun searchShowsOnlyMatchingTasks() {
        // Two of the three titles contain 琴. The search must report 2 results and hide 写周报.
        runBlocking {
            for (title in listOf("练琴", "写周报", "调琴弦")) {
                ServiceLocator.repo.insert(createEmptyTask(System.currentTimeMillis()).apply { this.title = title })
            }
        }
        openList().use {
            // The search box is the first text field on the tab.
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("琴")
            waitForText("搜索结果 · 2")
            compose.onNodeWithText("练琴").assertExists()
            compose.onNodeWithText("调琴弦").assertExists()
            compose.onNodeWithText("写周报").assertDoesNotExist()
        }
    }

    @Test
    fun newCategoryAddsItsGroup() {
        openList().use {
            compose.onNodeWithText("＋ 分类").performClick()
            compose.onNode(hasSetTextAction() and hasText("新分类名（颜色自动）")).performTextInput("读书")
            compose.onNodeWithText("添加").performClick()
            // The group row (one clickable node): name and done/total progress.
            compose.waitUntil(5_000) {
                compose.onAllNodes(hasText("读书") and hasText("0/0")).fetchSemanticsNodes().isNotEmpty()
            }
        }
        assertTrue("读书" in categoryNames())
    }

    @Test
    fun categoryGroupShowsProgressAndExpands() {
        runBlocking {
            // createCategory returns null on failure, and !! makes the test fail at that point.
            val cat = ServiceLocator.repo.createCategory("健身", System.currentTimeMillis())!!
            // One of the three tasks is done, so the group reads 1/3.
            for ((title, done) in listOf("跑步" to true, "拉伸" to false, "深蹲" to false)) {
                ServiceLocator.repo.insert(createEmptyTask(System.currentTimeMillis()).apply {
                    this.title = title; categoryId = cat.id; this.done = done
                })
            }
        }
        openList().use {
            val group = hasText("健身") and hasText("1/3")
            compose.waitUntil(5_000) { compose.onAllNodes(group).fetchSemanticsNodes().isNotEmpty() }
            // The group starts collapsed, so its tasks are not listed until the group row is
            // tapped.
            compose.onNodeWithText("拉伸").assertDoesNotExist()
            compose.onNode(group).performClick()
            waitForText("拉伸")
            // Ticking 拉伸 reloads the tab; the open group still lists its other open task.
            compose.onNode(hasContentDescription("未完成，点击标记完成") and hasParent(hasText("拉伸"))).performClick()
            val ticked = hasText("健身") and hasText("2/3")
            compose.waitUntil(5_000) { compose.onAllNodes(ticked).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("深蹲").assertExists()
            // Tapping the group row again collapses it, and 深蹲 disappears.
            compose.onNode(ticked).performClick()
            compose.waitUntil(5_000) { compose.onAllNodesWithText("深蹲").fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun blankCategoryNameIsRefused() {
        val before = categoryNames()
        openList().use {
            compose.onNodeWithText("＋ 分类").performClick()
            // A name of only spaces counts as blank and must be refused.
            compose.onNode(hasSetTextAction() and hasText("新分类名（颜色自动）")).performTextInput("  ")
            compose.onNodeWithText("添加").performClick()
            compose.waitForIdle()
            // The row stays open for another try and nothing is stored.
            compose.onNodeWithText("取消").assertExists()
        }
        assertEquals(before, categoryNames())
    }
}
