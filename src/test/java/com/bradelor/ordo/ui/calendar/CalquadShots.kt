package com.bradelor.ordo.ui.calendar

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bradelor.ordo.MainActivity
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.data.OnboardingState
import com.bradelor.ordo.model.createEmptyTask
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class CalquadShots {
    @get:Rule val compose = createEmptyComposeRule()
    @Test fun shots() {
        val app: Application = ApplicationProvider.getApplicationContext()
        OnboardingState.markDone(app)
        val now = System.currentTimeMillis()
        runBlocking {
            val r = ServiceLocator.repo
            r.insert(createEmptyTask(now).apply { title = "交房租"; dueAt = Dates.addDays(Dates.startOfDay(now), 1); isAllDay = true; priority = 1 })
            r.insert(createEmptyTask(now).apply { title = "周会"; dueAt = Dates.dayAt(now, 15, 0); priority = 0 })
            r.insert(createEmptyTask(now).apply { title = "写周报"; dueAt = Dates.dayAt(now, 15, 0); priority = 2 })
            r.insert(createEmptyTask(now).apply { title = "读书"; dueAt = Dates.addDays(Dates.startOfDay(now), 3); isAllDay = true; priority = 3 })
            r.insert(createEmptyTask(now).apply { title = "未排任务"; priority = 2 })
        }
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use { sc ->
            fun shot(name: String) {
                compose.waitForIdle(); Thread.sleep(500); compose.waitForIdle()
                sc.onActivity { a ->
                    val v = a.window.decorView
                    val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                    v.draw(Canvas(b))
                    File("/tmp/calquad-$name.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
            }
            compose.onNode(hasText("日历") and hasClickAction()).performClick(); shot("month")
            compose.onNodeWithText("周").performClick(); shot("week")
            compose.onNode(hasText("四象限") and hasClickAction()).performClick(); shot("chart")
        }
    }
}
