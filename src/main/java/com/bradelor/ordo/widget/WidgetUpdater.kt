/*
 * Collapses bursts of widget refresh requests into single redraws of the app's home-screen
 * widgets. scheduleUpdate marks the state dirty, moves a deadline and starts one drain coroutine
 * if none is active. drainLoop sleeps until that deadline, clears the state, then calls updateAll.
 * updateAll pairs each widget provider with its placed widget ids, loads one snapshot, and builds
 * views for each id. The fields that drive this are read and written only under lock.
 */
package com.bradelor.ordo.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.min

object WidgetUpdater {
    /**
     * SupervisorJob keeps one failed update from cancelling the scope and blocking later launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Any()
    private var dirty = false
    private var windowStart = 0L
    private var fireAt = 0L
    private var drain: Job? = null

    private const val DEBOUNCE_MS = 300L
    private const val MAX_WAIT_MS = 1_000L
    private const val TAG = "[WidgetUpdater]"

    fun scheduleUpdate(context: Context) {
        val appContext = context.applicationContext
        val now = SystemClock.elapsedRealtime()
        synchronized(lock) {
            // The first request of a burst fixes windowStart. For example, requests at 0 ms and
            // 800 ms give fireAt = min(1100, 1000) = 1000.
            if (!dirty) {
                dirty = true
                windowStart = now
            }
            // Debounce repeated requests, but never wait longer than MAX_WAIT_MS after the first one.
            fireAt = min(now + DEBOUNCE_MS, windowStart + MAX_WAIT_MS)
            val current = drain
            // drainLoop clears drain under the same lock when it exits, so a request arriving
            // while it runs is picked up by that loop.
            if (current == null || !current.isActive) {
                drain = scope.launch { drainLoop(appContext) }
            }
        }
    }

    private suspend fun drainLoop(context: Context) {
        while (true) {
            val waitMs = synchronized(lock) {
                if (!dirty) {
                    drain = null
                    return
                }
                fireAt - SystemClock.elapsedRealtime()
            }
            // Requests made during the delay may move fireAt later, so the wait is recomputed.
            if (waitMs > 0L) {
                delay(waitMs)
                continue
            }
            // State is cleared before updateAll, so a request made during the update marks dirty
            // again and gets another pass.
            synchronized(lock) {
                dirty = false
                windowStart = 0L
                fireAt = 0L
            }
            updateAll(context)
        }
    }

    fun updateAsync(context: Context, only: WidgetLayout? = null) {
        val appContext = context.applicationContext
        scope.launch { updateAll(appContext, only) }
    }

    suspend fun updateAll(context: Context, only: WidgetLayout? = null) {
        val manager = AppWidgetManager.getInstance(context) ?: return
        val targets = targets(context).filter { only == null || it.layout == only }

        val widgetIds = buildList {
            for (target in targets) {
                val ids = runCatching { manager.getAppWidgetIds(target.component) }
                    .onFailure { e -> Log.w(TAG, "getAppWidgetIds failed: ${target.component}", e) }
                    .getOrDefault(IntArray(0))
                if (ids.isEmpty()) continue
                add(target to ids)
            }
        }
        // With no placed widgets, the snapshot is never loaded.
        if (widgetIds.isEmpty()) return

        // One snapshot is shared by every widget, and a failure here skips the whole pass.
        val snapshot = runCatching {
            WidgetSnapshotProvider(context).load(System.currentTimeMillis())
        }.getOrElse { e ->
            Log.w(TAG, "snapshot build failed: ${e.message}", e)
            return
        }

        for ((target, ids) in widgetIds) {
            for (id in ids) {
                // A failure for one id is logged and the remaining ids still update.
                runCatching {
                    manager.updateAppWidget(
                        id,
                        WidgetViews.build(context, snapshot, target.layout, id, target.component),
                    )
                }.onFailure { e -> Log.w(TAG, "update failed: id=$id layout=${target.layout}", e) }
            }
        }
    }

    private fun targets(context: Context) = listOf(
        WidgetTarget(ComponentName(context, OrdoWidget2x2Provider::class.java), WidgetLayout.COMPACT),
        WidgetTarget(ComponentName(context, OrdoWidget4x2Provider::class.java), WidgetLayout.WIDE),
    )

    private data class WidgetTarget(
        val component: ComponentName,
        val layout: WidgetLayout,
    )
}
