/*
 * Robolectric tests that seed tasks through the shared repository, create a shadow app widget for
 * a given provider and layout, then poll the rendered views until background updates settle. Each
 * test starts from emptied tables, so only the tasks it inserts shape the counts. The wide-widget
 * test then clicks the toggle and checks both the stored task and the refreshed count.
 */
package com.bradelor.ordo.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bradelor.ordo.R
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.data.OrdoDatabase
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.waitFor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class WidgetTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))

    /**
     * Blocks on the IO dispatcher so the tables are empty before any test body runs.
     */
    @Before
    fun clearTables() = runBlocking(Dispatchers.IO) { OrdoDatabase.get(app).clearAllTables() }

    /**
     * The !! makes a view id missing from the current layout fail with an exception instead of
     * comparing as null.
     */
    private fun text(widgetId: Int, viewId: Int): String =
        widgets.getViewFor(widgetId).findViewById<TextView>(viewId)!!.text.toString()

    @Test
    fun wideWidgetShowsTodayProgressAndToggleCompletesNextTask() {
        val now = System.currentTimeMillis()
        // The pending task lies between now and midnight, so it is today's next task.
        val later = now + (Dates.endOfDay(now) - now) / 2
        val nextId = runBlocking(Dispatchers.IO) {
            val repo = ServiceLocator.repo
            // Due one millisecond after today's start, this task counts as today's; marking it
            // done gives 1 of 2, shown as 50%.
            val doneId = repo.insert(Task(title = "晨跑", dueAt = Dates.startOfDay(now) + 1, createdAt = now, updatedAt = now))
            repo.setDone(doneId, true, now)
            // The block's last value, the id returned by this insert, becomes nextId.
            repo.insert(Task(title = "写周报", dueAt = later, createdAt = now, updatedAt = now))
        }

        // Fresh views on each update, as a launcher inflates them; re-applied views kept a stale click.
        widgets.setAlwaysRecreateViewsDuringUpdate(true)
        val id = widgets.createWidget(OrdoWidget4x2Provider::class.java, R.layout.widget_progress_4x2)
        val oneOfTwo = app.getString(R.string.widget_today_fmt, 1, 2)
        // Updates land from a background thread: wait for the whole line set.
        waitFor("today 1/2, 50%") { text(id, R.id.widget_today_text) == oneOfTwo && text(id, R.id.widget_ring_percent) == "50%" }
        // Fetched only after the wait, because recreated views replace earlier view instances.
        val toggle = widgets.getViewFor(id).findViewById<View>(R.id.widget_toggle)!!
        assertEquals(View.VISIBLE, toggle.visibility)

        toggle.performClick()
        // Polls storage, not the view, until the clicked toggle has marked the pending task done.
        waitFor("next task done") { runBlocking(Dispatchers.IO) { ServiceLocator.repo.queryById(nextId)!!.done } }
        val twoOfTwo = app.getString(R.string.widget_today_fmt, 2, 2)
        // Both of today's tasks are now done, so the count reads 2 of 2.
        waitFor("today 2/2") { text(id, R.id.widget_today_text) == twoOfTwo }
    }

    @Test
    fun compactWidgetWithoutTasksShowsEmptyText() {
        // No tasks are inserted here, so the widget shows the empty-today text and hides the ring
        // box.
        val id = widgets.createWidget(OrdoWidget2x2Provider::class.java, R.layout.widget_progress_2x2)
        val empty = app.getString(R.string.widget_empty_today)
        waitFor("empty text") { text(id, R.id.widget_today_text) == empty }
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById<View>(R.id.widget_ring_box)!!.visibility)
    }
}
