package com.bradelor.ordo.widget

import android.content.Context
import android.util.Log
import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.core.FocusLive
import com.bradelor.ordo.core.buildHabitHeat
import com.bradelor.ordo.core.decodeLive
import com.bradelor.ordo.data.HabitRepository
import com.bradelor.ordo.data.OrdoDatabase

/**
 * Builds the [WidgetSnapshot] the widgets render from.
 *
 * Every read is wrapped in [guarded], so a failing query falls back to an empty value and the
 * rest of the snapshot still renders. The focus live block is read from the `ordo_focus`
 * SharedPreferences.
 */
class WidgetSnapshotProvider(private val context: Context) {

    suspend fun load(now: Long): WidgetSnapshot {
        val db = OrdoDatabase.get(context)
        // Today's start is both the lower bound of the today range and the overdue cutoff.
        val start = Dates.startOfDay(now)
        val dao = db.taskDao()

        val tasksToday = guarded(emptyList()) { dao.queryRange(start, Dates.endOfDay(now)) }
        val overdueTasks = guarded(emptyList()) { dao.queryOverdue(start) }
        val habits = guarded(emptyList()) { HabitRepository(db).todaySummary(now) }
        val weekDone = guarded(0) { weekDoneOf(db, now) }

        val live = readFocusLive()
        // A taskId of zero or less is treated as no linked task, so the lookup is skipped and the
        // title stays empty.
        val focusTaskTitle = if (live != null && live.taskId > 0L) {
            guarded("") { dao.queryById(live.taskId)?.title.orEmpty() }
        } else {
            ""
        }

        return buildWidgetSnapshot(now, tasksToday, overdueTasks, habits, weekDone, live, focusTaskTitle)
    }

    /** Builds the habit heat from the logs of the last [STAT_WEEKS] calendar weeks and returns this week's done count. */
    private suspend fun weekDoneOf(db: OrdoDatabase, now: Long): Int {
        // The window starts STAT_WEEKS - 1 weeks before this week's start, so it spans 12 whole
        // weeks ending with the current one: 77 days back, and end is start plus 84 days.
        val start = Dates.addDays(Dates.startOfWeek(now), -((STAT_WEEKS - 1) * 7).toLong())
        val end = Dates.addDays(start, (STAT_WEEKS * 7).toLong())
        val logs = HabitRepository(db).queryLogs(start, end)
        return buildHabitHeat(logs, now).weekDone
    }

    /**
     * A read or decode failure yields null, so the snapshot still renders without the focus block.
     */
    private fun readFocusLive(): FocusLive? = try {
        val raw = context.getSharedPreferences("ordo_focus", Context.MODE_PRIVATE).getString("live", "").orEmpty()
        decodeLive(raw)
    } catch (t: Throwable) {
        Log.w(TAG, "focus live read failed: ${t.message}", t)
        null
    }

    /** Returns [fallback] and logs instead of propagating. */
    private suspend fun <T> guarded(fallback: T, block: suspend () -> T): T = try {
        block()
    } catch (t: Throwable) {
        Log.w(TAG, "widget query failed: ${t.message}", t)
        fallback
    }

    private companion object {
        const val TAG = "[WidgetSnapshotProvider]"
        const val STAT_WEEKS = 12
    }
}
