package com.bradelor.ordo

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [check] holds: receivers hand their work to IO threads and post back. */
internal fun waitFor(what: String, check: () -> Boolean) {
    val until = System.currentTimeMillis() + 5_000
    while (!check()) {
        shadowOf(Looper.getMainLooper()).idle()
        if (System.currentTimeMillis() > until) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
    }
}
