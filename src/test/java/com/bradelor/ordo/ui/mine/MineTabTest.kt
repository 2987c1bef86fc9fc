/*
 * Robolectric Compose tests drive MainActivity into the 我的 tab and check that actions there reach
 * the repository, MinePrefs and the settings held by ServiceLocator. Before each test, onboarding
 * is marked done and the database is emptied, so the app opens on its tabs with no tasks. Each
 * test then launches the activity with launch, opens the tab with openMine, and waits on semantics
 * nodes rather than fixed delays. Assertions pair what the screen shows with what is stored, so a
 * failure shows whether the UI or the persisted value went wrong.
 */
package com.bradelor.ordo.ui.mine

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bradelor.ordo.MainActivity
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.MinePrefs
import com.bradelor.ordo.core.ThemeMode
import com.bradelor.ordo.data.OnboardingState
import com.bradelor.ordo.data.emptyOrdoDatabase
import com.bradelor.ordo.model.createEmptyTask
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class MineTabTest {
    /**
     * An empty compose rule starts no activity; each test launches its own scenario, and the rule
     * finds the Compose content that scenario hosts.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * A getter, so each use asks ApplicationProvider again rather than caching a context across
     * tests.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Read through ServiceLocator on every use, so tests always reach the repository the running
     * app uses.
     */
    private val repo get() = ServiceLocator.repo

    @Before
    fun startEmpty() {
        // Must run before launch, or the first screen would be onboarding and the 我的 tab would not
        // be found.
        OnboardingState.markDone(app)
        // Leaves zero tasks, which the counts test relies on to expect exactly 2 total and 0 done.
        emptyOrdoDatabase(app)
    }

    /**
     * The `!!` fails the test at once if the package has no launcher activity;
     * FLAG_ACTIVITY_NEW_TASK is needed because the intent is started from an application context,
     * not an activity.
     */
    private fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

    private fun openMine() {
        // Takes the first match in case the label is on more than one node; waitForIdle lets the
        // tab switch finish composing.
        rule.onAllNodesWithText("我的").onFirst().performClick()
        rule.waitForIdle()
    }

    /**
     * Polls for up to 5 seconds and throws on timeout, so a missing text fails the test instead of
     * hanging.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun countsOpenTheSheetAndCompletingThereUpdatesTheCount() {
        // Both tasks are undone, so the 全部 tile should read 2 and the 已完成 tile 0.
        val now = System.currentTimeMillis()
        runBlocking {
            repo.insert(createEmptyTask(now).also { it.title = "买牛奶" })
            repo.insert(createEmptyTask(now).also { it.title = "交房租" })
        }
        launch().use {
            openMine()
            // Two hasText matchers on one node require a tile whose text holds both the label and
            // the number.
            rule.waitUntil(5_000) { rule.onAllNodes(hasText("全部") and hasText("2")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNode(hasText("已完成") and hasText("0")).assertExists()
            rule.onNode(hasText("全部") and hasText("2")).performClick()
            waitForText("全部任务 · 2")
            // Ticks the first task inside the sheet; the 已完成 tile then reads 1 while the sheet
            // stays open.
            rule.onAllNodesWithContentDescription("未完成，点击标记完成").onFirst().performClick()
            rule.waitUntil(5_000) { rule.onAllNodes(hasText("已完成") and hasText("1")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithContentDescription("已完成，点击取消完成").assertExists()
        }
    }

    @Test
    fun renamingACategoryShowsTheNewNameAndAnEmptyNameIsRefused() {
        // createCategory returns a nullable result; the `!!` fails the test if creation is
        // refused.
        val id = runBlocking { repo.createCategory("阅读", System.currentTimeMillis()) }!!.id
        // Reads the name back from the repository each time, so the assertions check what was
        // persisted, not only what is drawn.
        fun stored() = runBlocking { repo.listCategories() }.single { it.id == id }.name
        // Puts one task in the category, so it holds a task when it is renamed.
        runBlocking { repo.insert(createEmptyTask(System.currentTimeMillis()).also { it.title = "读完第三章"; it.categoryId = id }) }
        launch().use {
            openMine()
            rule.onNodeWithText("分类").performScrollTo().performClick()
            waitForText("阅读")
            // One 改名 action per category row, in list order.
            val row = runBlocking { repo.listCategories() }.indexOfFirst { it.name == "阅读" }

            rule.onAllNodesWithText("改名")[row].performScrollTo().performClick()
            // Clearing the field should be refused: the stored name stays 阅读 and a toast names the
            // reasons.
            rule.onNode(hasSetTextAction() and hasText("阅读")).performTextReplacement("")
            rule.onNodeWithText("确定").performClick()
            rule.waitForIdle()
            assertEquals("阅读", stored())
            assertEquals("改名失败：名字为空、超长或与其它分类重复", ShadowToast.getTextOfLatestToast())
            rule.onNodeWithText("阅读").assertExists()

            // The row index found earlier still points at the same row because the refused rename
            // left the list unchanged.
            rule.onAllNodesWithText("改名")[row].performScrollTo().performClick()
            rule.onNode(hasSetTextAction() and hasText("阅读")).performTextReplacement("读书")
            rule.onNodeWithText("确定").performClick()
            waitForText("读书")
            rule.onNodeWithText("阅读").assertDoesNotExist()
            assertEquals("读书", stored())
            // After leaving the category page, the 清单 screen must also show the new name.
            rule.onNodeWithText("‹ 返回").performClick()
            rule.onNodeWithText("清单").performClick()
            waitForText("工作")
            // Scrolls the first scrollable container to 读书, since the row may start off-screen.
            rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("读书"))
            rule.onNode(hasText("读书")).assertExists()
        }
    }

    @Test
    fun cancellingTheEditPageDiscardsTheMoves() {
        launch().use {
            openMine()
            // Snapshot of the stored layout before any edit.
            val before = MinePrefs.readLayout(app)
            rule.onNodeWithText("编辑").performClick()
            rule.onAllNodesWithText("↓").onFirst().performClick()
            rule.waitForIdle()
            // Moves are written to MinePrefs as soon as they are made, so 取消 has to put the
            // snapshot back.
            assertNotEquals(before, MinePrefs.readLayout(app))
            rule.onNodeWithText("取消").performClick()
            rule.waitForIdle()
            assertEquals(before, MinePrefs.readLayout(app))
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun switchingThemeToDarkRecomposesWithDarkColours() {
        launch().use { scenario ->
            openMine()
            rule.onNodeWithText("外观").performScrollTo().performClick()
            // Selecting 浅色 first gives a known light baseline whatever the default theme is.
            rule.onNodeWithText("浅色").performClick()
            rule.waitForIdle()
            // Draws the whole window into a bitmap and returns the luminance, from 0 to 1, of one
            // pixel centred horizontally and 40 px above the bottom edge.
            fun pageLuminance(): Float {
                var lum = 0f
                // onActivity runs the block on the main thread; the result leaves it through the
                // captured var.
                scenario.onActivity { a ->
                    val v = a.window.decorView
                    val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                    v.draw(Canvas(bmp))
                    lum = Color.luminance(bmp.getPixel(v.width / 2, v.height - 40))
                }
                return lum
            }
            assertTrue(pageLuminance() > 0.6f)
            rule.onNodeWithText("深色").performClick()
            rule.waitForIdle()
            // Checking the stored theme before the pixels separates a settings failure from a
            // rendering failure.
            assertEquals(ThemeMode.DARK, ServiceLocator.settings.state.value.themeMode)
            assertTrue(pageLuminance() < 0.2f)
        }
    }

    @Test
    fun settingTabSlotFiveToFocusPutsFocusInTheBar() {
        launch().use {
            openMine()
            // 专注 is not in the bar at first, so slot 5 holds some other tab by default.
            rule.onNodeWithText("专注").assertDoesNotExist()
            rule.onNodeWithText("交互与手势").performScrollTo().performClick()
            rule.onNodeWithText("专注").performScrollTo().performClick()
            rule.onNodeWithText("‹ 返回").performClick()
            rule.waitForIdle()
            // The setting stores the tab as the key "focus", and the bar then shows its 专注 label.
            assertEquals("focus", ServiceLocator.settings.tabbar.value.slot5)
            rule.onNodeWithText("专注").assertExists()
        }
    }
}
