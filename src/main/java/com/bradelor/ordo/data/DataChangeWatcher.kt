package com.bradelor.ordo.data

import android.content.Context
import android.util.Log
import androidx.room.InvalidationTracker
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Глобальный «колокольчик» изменений данных приложения. Экранная ViewModel
 * подписывается на [events] и, получив событие, перезагружает свой срез через reload().
 *
 * Источник событий — InvalidationTracker БД (изменения таблиц tasks и task_tags).
 */
object DataChangeWatcher {

    private const val TAG = "[DataChange]"

    /**
     * The buffer lets tryEmit succeed without suspending. If it fills, extra signals are dropped,
     * which is harmless since every event is identical.
     */
    private val _events = MutableSharedFlow<Unit>(extraBufferCapacity = 16)
    val events: SharedFlow<Unit> = _events.asSharedFlow()

    @Volatile private var started = false
    @Volatile private var observer: InvalidationTracker.Observer? = null

    /**
     * Идемпотентный старт наблюдения.
     * Подключаемся к InvalidationTracker Room.
     */
    fun start(context: Context) {
        // Fast path without locking; the check is repeated under the lock.
        if (started) return
        synchronized(this) {
            if (started) return
            val appContext = context.applicationContext
            val obs = object : InvalidationTracker.Observer("tasks", "task_tags") {
                override fun onInvalidated(tables: Set<String>) {
                    _events.tryEmit(Unit)
                }
            }
            observer = obs
            try {
                OrdoDatabase.get(appContext).invalidationTracker.addObserver(obs)
                // Set only after a successful subscription, so a failed start can be retried.
                started = true
            } catch (e: Throwable) {
                observer = null
                Log.w(TAG, "addObserver failed: ${e.message}", e)
            }
        }
    }

    /** Пауза склейки всплеска событий в один. */
    const val DEBOUNCE_MS = 120L
}
