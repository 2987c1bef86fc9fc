/*
 * Registers a Room invalidation observer on the tasks table, at most once per process. Every
 * insert, update or delete then reaches NextTaskNotify.refresh, whose debounce merges bursts. If
 * registration throws, started stays false, so a later start can try again.
 */
package com.bradelor.ordo.remind

import android.content.Context
import android.util.Log
import androidx.room.InvalidationTracker
import com.bradelor.ordo.data.OrdoDatabase

/**
 * 监听 tasks 表的任何增删改，触发「下一条任务」常驻通知重算。
 *
 * NextTaskNotify.refresh 自带 300ms 防抖，连续的 invalidation 会被合并。
 */
object NextTaskWatcher {

    private const val TABLE_TASKS = "tasks"
    private const val TAG = "[NextTaskNotify]"
    @Volatile private var observer: InvalidationTracker.Observer? = null
    @Volatile private var started = false

    fun start(context: Context) {
        // The fast path reads the volatile flag without locking. The check is repeated inside the
        // lock to stop two threads from both registering.
        if (started) return
        synchronized(this) {
            if (started) return
            val app = context.applicationContext
            // Observer 是抽象类，用对象表达式实现。
            val obs = object : InvalidationTracker.Observer(TABLE_TASKS) {
                override fun onInvalidated(tables: Set<String>) {
                    NextTaskNotify.refresh(app)
                }
            }
            observer = obs
            try {
                OrdoDatabase.get(app).invalidationTracker.addObserver(obs)
                // The flag is set only after addObserver succeeds.
                started = true
            } catch (t: Throwable) {
                observer = null
                Log.w(TAG, "addObserver failed: ${t.message}", t)
            }
        }
    }
}
