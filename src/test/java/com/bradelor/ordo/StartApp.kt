/*
 * Launches the app in Robolectric the way a launcher would and records what its first two screens
 * show. start opens MainActivity from the package's launch intent and captures the onboarding
 * screen. It then taps 跳过 and captures the main screen. show prints every text node and writes a
 * PNG of the window.
 */
package com.bradelor.ordo

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * README's start command (not a *Test, so normal runs skip it):
 * `mvn -B test -Dtest=StartApp -DfailIfNoSpecifiedTests=false`.
 * Starts OrdoApp and MainActivity through the launcher intent, prints the texts on screen and saves
 * target/start-onboarding.png (the -Dbuild.dir given), then taps 跳过 and saves target/start-main.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class StartApp {
    /**
     * An empty compose rule attaches to the activity that is running and launches none itself,
     * because ActivityScenario starts MainActivity.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<OrdoApp>()
        // The !! fails the run at once if the package has no launcher entry.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            show(scenario, "onboarding")
            rule.onNodeWithText("跳过").performClick()
            show(scenario, "main")
        }
    }

    private fun show(scenario: ActivityScenario<MainActivity>, name: String) {
        rule.waitForIdle()
        // The unmerged tree lists every text node separately, and flatMap is needed because the
        // Text property holds a list.
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
        println("== $name: " + texts.joinToString(" | "))
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap matches the decor view's size, and NATIVE graphics mode is what lets draw
            // produce real pixels.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // Files go to the directory in the build.dir system property if it is set, and
            // otherwise to target relative to the working directory.
            val file = File(System.getProperty("build.dir") ?: "target", "start-$name.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== screenshot: ${file.absolutePath}")
        }
    }
}
