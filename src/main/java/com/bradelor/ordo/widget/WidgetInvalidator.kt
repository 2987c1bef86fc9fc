package com.bradelor.ordo.widget

import android.content.Context
import android.util.Log

import androidx.room.InvalidationTracker

import com.bradelor.ordo.data.OrdoDatabase

/**
 * Observes the Room tables the widget shows and schedules a widget refresh
 * when any of them changes.
 */
object WidgetInvalidator {
    private const val TAG = "[WidgetInvalidator]"
    @Volatile private var observer: InvalidationTracker.Observer? = null
    @Volatile private var started = false

    fun start(context: Context) {
        // Double-checked: the volatile read skips the lock once started.
        if (started) return
        synchronized(this) {
            if (started) return
            val appContext = context.applicationContext
            val tables = arrayOf("tasks", "habits", "habit_logs", "focus_sessions")
            // Observer takes a first table plus varargs; 1..3 covers the remaining three, so
            // adding a table means widening this range.
            observer = object : InvalidationTracker.Observer(tables[0], *tables.sliceArray(1..3)) {
                override fun onInvalidated(tables: Set<String>) {
                    WidgetUpdater.scheduleUpdate(appContext)
                }
            }
            try {
                OrdoDatabase.get(appContext).invalidationTracker.addObserver(observer!!)
                // Set only after registration succeeds, so a failure leaves start retryable.
                started = true
            } catch (t: Throwable) {
                // Stay unstarted so a later call can try again.
                observer = null
                Log.w(TAG, "addObserver failed: ${t.message}", t)
            }
        }
    }
}
