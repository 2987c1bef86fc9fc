/*
 * Sets up app-wide services when the process starts: crash logging is installed first, then
 * ServiceLocator's repo and settings are filled, followed by lunar data, the focus timer, widget
 * invalidation, notification channels, watchers and agent sync. Each step is wrapped in
 * runCatching, so a failure is only logged and the later steps still run. Slower catch-up work
 * then runs on an IO coroutine and reads ServiceLocator.repo, which must already be assigned by
 * that point.
 */
package com.bradelor.ordo

import android.app.Application
import android.os.Build
import android.util.Log

import com.bradelor.ordo.core.CrashInput
import com.bradelor.ordo.core.FocusTimer
import com.bradelor.ordo.core.Lunar
import com.bradelor.ordo.core.buildCrashRecord
import com.bradelor.ordo.core.crashFileName
import com.bradelor.ordo.core.prunePlan
import com.bradelor.ordo.data.AutoBackupStore
import com.bradelor.ordo.data.DataChangeWatcher
import com.bradelor.ordo.data.FocusRepository
import com.bradelor.ordo.data.HabitRepository
import com.bradelor.ordo.data.OrdoDatabase
import com.bradelor.ordo.data.OrdoRepository
import com.bradelor.ordo.data.OrdoSettings
import com.bradelor.ordo.data.agent.AgentController
import com.bradelor.ordo.remind.AnnivScheduler
import com.bradelor.ordo.remind.HabitScheduler
import com.bradelor.ordo.remind.NextTaskNotify
import com.bradelor.ordo.remind.NextTaskWatcher
import com.bradelor.ordo.remind.Notify
import com.bradelor.ordo.remind.ReminderSweep
import com.bradelor.ordo.widget.WidgetInvalidator

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class OrdoApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Runs before every other step, so any uncaught exception thrown later in the process is
        // written to disk.
        installCrashLog()
        // Assigned before the background coroutine below, which reads ServiceLocator.repo for auto
        // backup. ServiceLocator.undoPort also wraps this value the first time it is accessed.
        ServiceLocator.repo = OrdoRepository(OrdoDatabase.get(this))
        runCatching { AutoBackupStore.install(this) }.onFailure {
            Log.w(TAG, "auto backup install failed: ${it.message}")
        }
        ServiceLocator.settings = OrdoSettings.get(this)
        // 装农历数据表；失败只记日志，应用继续启动。
        runCatching {
            // Reads the whole asset into memory and decodes it as UTF-8 before handing the text to
            // Lunar.install.
            val text = assets.open("lunar-table.json").use { it.readBytes() }.decodeToString()
            Lunar.install(text)
        }.onFailure { Log.w(TAG, "lunar table install failed: ${it.message}") }
        // 装 FocusHost 供 core.FocusTimer 使用。
        runCatching {
            FocusTimer.install(FocusRepository.get(this))
        }.onFailure { Log.w(TAG, "focus timer install failed: ${it.message}", it) }
        runCatching {
            com.bradelor.ordo.widget.WidgetInvalidator.start(this)
        }.onFailure { Log.w(TAG, "widget invalidator start failed: ${it.message}", it) }
        // 先建通知 channel，再启动会发通知的 watcher。
        runCatching {
            // This step and the reminder sweep scheduling log their failures at error level, while
            // the other steps log at warning level.
            Notify.ensureChannels(this)
        }.onFailure { Log.e(TAG, "notification channels failed: ${it.message}", it) }
        runCatching {
            NextTaskWatcher.start(this)
            NextTaskNotify.refresh(this)
        }.onFailure { Log.w(TAG, "next task notify start failed: ${it.message}", it) }
        runCatching {
            DataChangeWatcher.start(this)
        }.onFailure { Log.w(TAG, "data change watcher start failed: ${it.message}", it) }
        runCatching {
            ReminderSweep.ensureScheduled(this, System.currentTimeMillis())
        }.onFailure { Log.e(TAG, "reminder sweep schedule failed: ${it.message}", it) }
        runCatching {
            AgentController.sync(this)
        }.onFailure { Log.w(TAG, "agent sync failed: ${it.message}", it) }
        // 冷启后台补做：提醒恢复、习惯/纪念日 sweep、孤立习惯日志清理、自动备份；
        // 各步单独捕获异常，失败互不影响。
        CoroutineScope(Dispatchers.IO).launch {
            runCatching { ReminderSweep.heal(this@OrdoApp, System.currentTimeMillis()) }
                .onFailure { Log.w(TAG, "reminder heal failed: ${it.message}", it) }
            // Taken once after heal finishes, so the habit and anniversary sweeps share one
            // timestamp. Heal and auto backup each read the clock themselves.
            val now = System.currentTimeMillis()
            runCatching { HabitScheduler.sweepIfNeeded(this@OrdoApp, now) }
                .onFailure { Log.w(TAG, "habit sweep failed: ${it.message}", it) }
            runCatching { AnnivScheduler.sweepIfNeeded(this@OrdoApp, now) }
                .onFailure { Log.w(TAG, "anniv sweep failed: ${it.message}", it) }
            runCatching { HabitRepository(OrdoDatabase.get(this@OrdoApp)).sweepOrphanLogs() }
                .onFailure { Log.w(TAG, "orphan habit logs sweep failed: ${it.message}", it) }
            runCatching {
                val status = AutoBackupStore.runIfNeeded(ServiceLocator.repo, System.currentTimeMillis())
                Log.i(TAG, "auto backup count=${status.count}")
            }.onFailure { Log.w(TAG, "auto backup skipped: ${it.message}") }
        }
    }

    // 未捕获异常写入 crash/ 目录，保留最新 20 份，然后交回原来的 handler。
    private fun installCrashLog() {
        val dir = File(filesDir, "crash")
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Captured by the handler lambda. It starts at 0 on every process start, goes up only
        // after a record is written, and is passed with the time to crashFileName.
        var seq = 0
        // Replaces the process-wide default handler. The one it replaces is kept in previous so it
        // can be chained below.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                dir.mkdirs()
                val now = System.currentTimeMillis()
                val record = buildCrashRecord(
                    CrashInput(
                        versionName = "0.31.1",
                        androidVersion = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
                        device = "${Build.MANUFACTURER} ${Build.MODEL}",
                        epochMillis = now,
                        threadName = "uncaught",
                        exceptionSummary = "${throwable.javaClass.name}: ${throwable.message ?: ""}",
                        stackTrace = throwable.stackTraceToString(),
                        threadUnderCrash = thread.name,
                    ),
                )
                File(dir, crashFileName(now, seq)).writeText(record)
                seq++
                val remaining = dir.list()?.toList() ?: emptyList()
                prunePlan(remaining, 20).forEach { File(dir, it).delete() }
            }.onFailure { Log.w(TAG, "crash log write failed: ${it.message}") }
            // Called even when writing the record failed, so the earlier handler's normal crash
            // handling still happens. If there was no earlier handler, nothing more is done.
            previous?.uncaughtException(thread, throwable)
        }
    }

    private companion object {
        const val TAG = "[OrdoApp]"
    }
}
