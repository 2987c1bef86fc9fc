/*
 * Keeps at most one AgentServer, rebuilt from the stored config on each sync, and records start
 * failures in lastError; sync and stop are synchronized, while isRunning reads the volatile field
 * without a lock.
 */
package com.bradelor.ordo.data.agent

import android.content.Context
import android.util.Log

object AgentController {

    private const val TAG = "OrdoAgent"

    @Volatile private var server: AgentServer? = null
    @Volatile var lastError: String? = null
        private set

    val isRunning: Boolean get() = server != null

    /** The same state in call form, as MineTab reads it. */
    @JvmName("isRunningNow")
    fun isRunning(): Boolean = server != null

    @Synchronized
    fun sync(ctx: Context) {
        val cfg = AgentConfig.read(ctx)
        // Stopping first makes sync a restart, and a disabled config leaves nothing running.
        stopInternal()
        if (!cfg.enabled) {
            lastError = null
            return
        }
        try {
            // Fetch the repository from the app's ServiceLocator.
            val repo = ServiceLocatorHolder.repo()
            val s = AgentServer(repo, cfg)
            // Uses a 5000 ms socket read timeout and non-daemon threads; a failed bind is caught
            // while server is still null, so isRunning stays false.
            s.start(5000, false)
            server = s
            lastError = null
        } catch (t: Throwable) {
            lastError = t.message
            Log.w(TAG, "agent start failed: ${t.message}", t)
        }
    }

    @Synchronized
    fun stop() { stopInternal() }

    private fun stopInternal() {
        try { server?.stop() } catch (e: Throwable) {}
        server = null
    }

    fun endpoint(cfg: AgentConfig): String {
        val host = if (cfg.allowLan) "0.0.0.0" else "127.0.0.1"
        return "$host:${cfg.port}"
    }
}
