/*
 * Rebuilds reminder alarms after boot, an app update, or a clock or time zone change, since the
 * platform drops alarms on reboot and wall-clock triggers may shift.
 */
package com.bradelor.ordo.remind

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BootReceiver : BroadcastReceiver() {
    private companion object {
        const val TAG = "[Reminder]"
        val SUPPORTED_ACTIONS = setOf(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
        )
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        if (action !in SUPPORTED_ACTIONS) return

        val appContext = context.applicationContext
        // goAsync keeps the broadcast alive after onReceive returns, and the finally block always
        // releases it, even when the sweep throws. One timestamp feeds both calls so they agree on
        // the current time.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val now = System.currentTimeMillis()
                ReminderSweep.rescheduleAll(appContext, now)
                ReminderSweep.ensureScheduled(appContext, now)
                Log.i(TAG, "reschedule done: action=$action")
            } catch (t: Throwable) {
                Log.w(TAG, "reschedule failed: action=$action", t)
            } finally {
                pending.finish()
            }
        }
    }
}
