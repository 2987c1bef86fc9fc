/*
 * Builds the home-screen widget's RemoteViews from a WidgetSnapshot. build inflates the layout
 * that WidgetLayout chooses, then fills each region in a fixed order: the today text, the progress
 * ring and the next-task line, plus the info row and completion toggle on wide layouts only. Click
 * handlers are attached last. Countdowns are measured from snapshot.generatedAt and then rebased
 * onto SystemClock.elapsedRealtime, because Chronometer counts against that clock. Each
 * PendingIntent uses the widget id as its request code, so every widget instance has its own
 * intents.
 */
package com.bradelor.ordo.widget

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.widget.RemoteViews

import com.bradelor.ordo.MainActivity
import com.bradelor.ordo.R
import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.core.formatRemain

object WidgetViews {

    /**
     * FLAG_UPDATE_CURRENT lets a rebuild replace the extras of an existing PendingIntent that has
     * the same request code and intent. FLAG_IMMUTABLE stops the system from filling in the
     * intent.
     */
    private const val PI_FLAGS =
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    private const val MARK_SEP = " · "

    fun build(
        context: Context,
        snapshot: WidgetSnapshot,
        layout: WidgetLayout,
        widgetId: Int,
        provider: ComponentName,
    ): RemoteViews {
        val views = RemoteViews(context.packageName, layout.layoutId)
        bindToday(views, context, snapshot)
        bindRing(views, snapshot)
        bindNext(views, context, snapshot, layout)
        // Narrow layouts never touch the info row, focus chronometer or toggle, so those ids are
        // only needed in wide layouts.
        if (layout.wide) {
            bindInfo(views, context, snapshot)
            bindToggle(views, context, snapshot, widgetId, provider)
        }
        bindClicks(views, context, snapshot, widgetId)
        return views
    }

    private fun bindToday(views: RemoteViews, context: Context, s: WidgetSnapshot) {
        if (!s.widgetHasRing()) {
            views.setTextViewText(R.id.widget_today_text, context.getString(R.string.widget_empty_today))
        } else {
            // The overdue part is appended straight after the done/total text and is empty at
            // zero. For example, 3 of 5 done with 2 overdue gives the today format with 3 and 5,
            // followed by the overdue format with 2.
            val overdue = if (s.overdueCount > 0) context.getString(R.string.widget_overdue_fmt, s.overdueCount) else ""
            views.setTextViewText(
                R.id.widget_today_text,
                context.getString(R.string.widget_today_fmt, s.todayDone, s.todayTotal) + overdue,
            )
        }
    }

    private fun bindRing(views: RemoteViews, s: WidgetSnapshot) {
        if (!s.widgetHasRing()) {
            views.setViewVisibility(R.id.widget_ring_box, View.GONE)
            return
        }
        views.setViewVisibility(R.id.widget_ring_box, View.VISIBLE)
        // Max is the total and progress is the done count, so 3 of 5 fills three fifths of the
        // ring.
        views.setProgressBar(R.id.widget_ring, s.todayTotal, s.todayDone, false)
        views.setTextViewText(
            R.id.widget_ring_percent,
            "${widgetProgressPercent(s.todayDone, s.todayTotal)}%",
        )
    }

    private fun bindNext(views: RemoteViews, context: Context, s: WidgetSnapshot, layout: WidgetLayout) {
        // The line is hidden only when there is no next task and no ring. If there is a ring but
        // no task, it stays visible and shows the all-done text.
        if (s.nextTaskId <= 0L && !s.widgetHasRing()) {
            views.setViewVisibility(R.id.widget_next_text, View.GONE)
            if (layout.wide) views.setViewVisibility(R.id.widget_next_chrono, View.GONE)
            return
        }
        // For example, a task at 10:30 in a snapshot made at 10:00 gives 1,800,000 ms, so the
        // chronometer base lies 30 minutes after the current elapsedRealtime.
        val timedChrono = s.nextAt - s.generatedAt
        // Wide: self-ticking countdown to the next task's time (mirrors widget_focus_chrono).
        if (layout.wide && s.nextAt > 0L && timedChrono > 0L) {
            views.setViewVisibility(R.id.widget_next_text, View.GONE)
            views.setViewVisibility(R.id.widget_next_chrono, View.VISIBLE)
            views.setChronometer(
                R.id.widget_next_chrono,
                SystemClock.elapsedRealtime() + timedChrono,
                context.getString(R.string.widget_next_chrono_fmt),
                true,
            )
            // Without this call the chronometer would count up away from the base instead of down
            // toward it.
            views.setChronometerCountDown(R.id.widget_next_chrono, true)
        } else {
            views.setViewVisibility(R.id.widget_next_text, View.VISIBLE)
            views.setTextViewText(R.id.widget_next_text, nextText(context, s, layout))
            // The countdown view is hidden whenever plain text takes the slot, so only one of the
            // two is ever visible.
            if (layout.wide) views.setViewVisibility(R.id.widget_next_chrono, View.GONE)
        }
    }

    private fun nextText(context: Context, s: WidgetSnapshot, layout: WidgetLayout): String = when {
        // A non-positive id means there is no next task.
        s.nextTaskId <= 0L -> context.getString(R.string.widget_next_all_done)
        else -> {
            val mark = nextMark(context, s)
            if (layout.wide) context.getString(R.string.widget_next_fmt_wide, mark, s.nextTitle)
            else context.getString(R.string.widget_next_fmt, mark, s.nextTitle)
        }
    }

    // Overdue and all-day tags replace the time; without either, the next task's time is shown.
    private fun nextMark(context: Context, s: WidgetSnapshot): String {
        val parts = ArrayList<String>(2)
        if (s.nextOverdue) parts += context.getString(R.string.widget_overdue_tag)
        if (s.nextAllDay) parts += context.getString(R.string.widget_all_day)
        // For example, an overdue all-day task gives the overdue tag and the all-day tag joined by
        // MARK_SEP. A task with neither flag shows nextAt formatted as a time.
        return if (parts.isEmpty()) Dates.formatTime(s.nextAt) else parts.joinToString(MARK_SEP)
    }

    // Wide-only row, priority: live focus > paused focus > habits > blank. A running timer whose
    // end is already past falls through to the next rule instead of showing a past countdown.
    private fun bindInfo(views: RemoteViews, context: Context, s: WidgetSnapshot) {
        // This uses the same generatedAt-based offset as the next-task countdown.
        val endsInMs = s.focusEndAt - s.generatedAt
        if (s.focusState == "running" && endsInMs > 0L) {
            views.setViewVisibility(R.id.widget_info_text, View.GONE)
            views.setViewVisibility(R.id.widget_focus_chrono, View.VISIBLE)
            views.setChronometer(
                R.id.widget_focus_chrono,
                SystemClock.elapsedRealtime() + endsInMs,
                context.getString(R.string.widget_focus_chrono_fmt),
                true,
            )
            views.setChronometerCountDown(R.id.widget_focus_chrono, true)
            return
        }
        val text = when {
            s.focusState == "paused" ->
                context.getString(R.string.widget_focus_fmt, formatRemain(s.focusRemainSec * 1000L))
            // The habit row appears only when at least one habit is scheduled, and shows done,
            // scheduled and the longest streak.
            s.habitScheduled > 0 ->
                context.getString(R.string.widget_habit_fmt, s.habitDone, s.habitScheduled, s.habitStreakMax)
            else -> null
        }
        views.setViewVisibility(R.id.widget_focus_chrono, View.GONE)
        if (text == null) {
            views.setViewVisibility(R.id.widget_info_text, View.GONE)
        } else {
            views.setViewVisibility(R.id.widget_info_text, View.VISIBLE)
            views.setTextViewText(R.id.widget_info_text, text)
        }
    }

    private fun bindToggle(
        views: RemoteViews,
        context: Context,
        s: WidgetSnapshot,
        widgetId: Int,
        provider: ComponentName,
    ) {
        // Without a next task the toggle is hidden, so it never broadcasts a non-positive task id.
        if (s.nextTaskId <= 0L) {
            views.setViewVisibility(R.id.widget_toggle, View.GONE)
        } else {
            views.setViewVisibility(R.id.widget_toggle, View.VISIBLE)
            views.setOnClickPendingIntent(
                R.id.widget_toggle,
                toggleIntent(context, provider, s.nextTaskId, widgetId),
            )
        }
    }

    // Ring and today line open the app, deep-linking to the next task when there is one.
    private fun bindClicks(views: RemoteViews, context: Context, s: WidgetSnapshot, widgetId: Int) {
        val open = openIntent(context, s.nextTaskId, widgetId)
        views.setOnClickPendingIntent(R.id.widget_ring_box, open)
        views.setOnClickPendingIntent(R.id.widget_today_text, open)
    }

    private fun openIntent(context: Context, taskId: Long, widgetId: Int): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
            .setAction("com.bradelor.ordo.action.WIDGET_OPEN")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // With no next task the extra is left out, and the app opens without a deep link.
        if (taskId > 0L) intent.putExtra("taskId", taskId)
        // Intent equality ignores extras. FLAG_UPDATE_CURRENT therefore swaps in the latest taskId
        // for this widget's request code instead of leaving a stale one.
        return PendingIntent.getActivity(context, widgetId, intent, PI_FLAGS)
    }

    // Broadcast addressed to this provider only.
    private fun toggleIntent(
        context: Context,
        provider: ComponentName,
        taskId: Long,
        widgetId: Int,
    ): PendingIntent {
        val intent = Intent("com.bradelor.ordo.action.WIDGET_TOGGLE")
            .setComponent(provider)
            .putExtra("taskId", taskId)
        return PendingIntent.getBroadcast(context, widgetId, intent, PI_FLAGS)
    }
}
