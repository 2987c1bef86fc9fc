/*
 * Base receiver for the Ordo widgets; a subclass supplies only its layout. Update and resize
 * events are forwarded to WidgetUpdater.updateAsync, and enabling starts WidgetInvalidator's table
 * observer. A toggle broadcast skips the base dispatch: the task is marked done on an IO
 * coroutine, then WidgetUpdater.updateAll runs before the receiver is released.
 */
package com.bradelor.ordo.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

import com.bradelor.ordo.ServiceLocator

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private const val TAG = "[OrdoWidgetProvider]"

abstract class OrdoWidgetProvider : AppWidgetProvider() {

    protected abstract val layout: WidgetLayout

    companion object {
        const val ACTION_TOGGLE = "com.bradelor.ordo.action.WIDGET_TOGGLE"
        const val ACTION_OPEN = "com.bradelor.ordo.action.WIDGET_OPEN"
        const val EXTRA_TASK_ID = "taskId"
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        // appWidgetIds is not passed on; only the context and this subclass's layout reach the
        // updater.
        WidgetUpdater.updateAsync(context, layout)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        WidgetUpdater.updateAsync(context, layout)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // start returns early once an observer is registered, so repeated enables add no second
        // observer.
        WidgetInvalidator.start(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ACTION_TOGGLE) {
            handleToggle(context, intent)
            return
        }
        super.onReceive(context, intent)
    }

    private fun handleToggle(context: Context, intent: Intent) {
        val taskId = intent.getLongExtra(EXTRA_TASK_ID, 0L)
        // A missing extra reads as 0, so an intent without a positive task id is dropped before
        // any async work.
        if (taskId <= 0L) return
        // goAsync keeps the broadcast alive after onReceive returns, so pending.finish in the
        // finally block must run on every path.
        val pending = goAsync()
        val appContext = context.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Passes true, so this path only marks the task done, stamped with the current
                // wall-clock time.
                ServiceLocator.repo.setDone(taskId, true, System.currentTimeMillis())
            } catch (t: Throwable) {
                Log.w(TAG, "toggle failed: taskId=$taskId", t)
            } finally {
                // Refresh the widgets whether or not the toggle succeeded, then release the receiver.
                try {
                    WidgetUpdater.updateAll(appContext, null)
                } catch (t: Throwable) {
                    Log.w(TAG, "update after toggle failed: ${t.message}", t)
                }
                pending.finish()
            }
        }
    }
}
