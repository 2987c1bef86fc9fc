package com.bradelor.ordo.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.core.FocusHost
import com.bradelor.ordo.core.FocusRecord
import com.bradelor.ordo.core.FocusReminder
import com.bradelor.ordo.core.FocusTotals
import com.bradelor.ordo.core.clampMinutes
import com.bradelor.ordo.core.focusInvariantError
import com.bradelor.ordo.data.entity.FocusSessionEntity
import com.bradelor.ordo.remind.FocusScheduler
import com.bradelor.ordo.remind.ReminderIds
import com.bradelor.ordo.remind.ReminderScheduler

/**
 * The FocusHost implementation: the focus-side piece that touches Android (Room, prefs,
 * notifications).
 *
 * Never throws: data methods return empty/false on failure; the start path reports real
 * sentinels (-1 reminder) so the caller can degrade a start.
 */
class FocusRepository private constructor(
    private val db: OrdoDatabase,
    private val appContext: Context,
) : FocusHost {

    /**
     * The DAO is fetched once at construction and shared by every session query and write below.
     */
    private val focusDao = db.focusDao()

    // ---- persistence (best-effort rows) ----

    override suspend fun insertSession(record: FocusRecord): Long {
        // A non-empty message from focusInvariantError means the record breaks a focus rule, so it
        // is logged and -1 is returned without touching the database; a database fault also yields
        // -1, so callers treat any negative id as "not stored".
        val invariantError = focusInvariantError(record)
        if (invariantError.isNotEmpty()) {
            Log.w(TAG, "insertSession rejected: $invariantError taskId=${record.taskId} minutes=${record.minutes} plan=${record.planMinutes}")
            return -1L
        }
        return guarded(-1L) {
            // The row's kind is always "work", and startedAt and endedAt repeat startAt and endAt,
            // while createdAt takes the wall clock at the moment of insert rather than any time
            // from the record.
            focusDao.insertSession(
                FocusSessionEntity(
                    taskId = record.taskId,
                    startAt = record.startAt,
                    endAt = record.endAt,
                    minutes = record.minutes,
                    planMinutes = record.planMinutes,
                    completed = if (record.completed) 1 else 0,
                    reminderId = record.reminderId,
                    kind = "work",
                    startedAt = record.startAt,
                    endedAt = record.endAt,
                    createdAt = System.currentTimeMillis(),
                )
            )
        }
    }

    /**
     * A non-positive id, such as the -1 from a rejected insert, returns false with no query;
     * otherwise this is true only when exactly one row was updated.
     */
    suspend fun setReminderId(id: Long, reminderId: Int): Boolean =
        if (id <= 0L) false
        else guarded(false) { focusDao.setReminderId(id, reminderId) == 1 }

    // ---- queries ----

    override suspend fun existsSession(taskId: Long, startAt: Long): Boolean =
        guarded(false) { focusDao.countSession(taskId, startAt) > 0 }

    suspend fun todayTotals(now: Long): FocusTotals {
        // The window runs from the start of the day containing now to one day later, so a call at
        // any moment of that day uses the same bounds.
        val from = Dates.startOfDay(now)
        val to = Dates.addDays(from, 1)
        // Only COMPLETED sessions count toward the day's produced-minutes figure.
        return guarded(FocusTotals()) {
            val r = focusDao.completedTotalsBetween(from, to)
            FocusTotals(r.sessions.toInt(), r.minutes.toInt())
        }
    }

    suspend fun taskTotals(taskId: Long): FocusTotals {
        // A non-positive task id gets zero totals without a query.
        if (taskId <= 0L) return FocusTotals()
        return guarded(FocusTotals()) {
            val r = focusDao.totalsOfTask(taskId)
            FocusTotals(r.sessions.toInt(), r.minutes.toInt())
        }
    }

    /**
     * All sessions in [from, toExclusive) as records, from one Room query. Guarded: an empty
     * list on any fault.
     */
    suspend fun queryRange(from: Long, toExclusive: Long): List<FocusRecord> =
        guarded(emptyList()) {
            // Each entity is converted by toRecord, so the stored integer flag becomes the
            // record's boolean.
            focusDao.queryRange(from, toExclusive).map { it.toRecord() }
        }

    // ---- reminders (real sentinels) ----

    override suspend fun publishReminder(title: String, minutes: Int, triggerAt: Long, now: Long): FocusReminder {
        // The minutes are clamped before scheduling, and a successful publish always reports the
        // fixed FOCUS_REMINDER id, so a later publish and cancel both address that same single id;
        // failure reports -1.
        val r = FocusScheduler.publish(appContext, title, clampMinutes(minutes), triggerAt, now)
        return FocusReminder(r.ok, if (r.ok) ReminderIds.FOCUS_REMINDER else -1)
    }

    /**
     * A negative id matches the -1 that publishReminder returns on failure, so cancelling it
     * succeeds with no scheduler call.
     */
    override suspend fun cancelReminder(reminderId: Int): Boolean =
        if (reminderId < 0) true   // sentinel: nothing was scheduled
        else ReminderScheduler.cancelById(appContext, reminderId)

    override suspend fun notifyDone(title: String, minutes: Int, todayMinutes: Int): Boolean =
        FocusScheduler.notifyDone(appContext, title, minutes, todayMinutes)

    /**
     * Only completed sessions count here, and a database fault gives 0 through the guarded
     * fallback in todayTotals.
     */
    override suspend fun todayMinutes(now: Long): Int = todayTotals(now).minutes

    // ---- context ----

    override suspend fun taskTitle(taskId: Long): String {
        if (taskId <= 0L) return ""
        // A missing task, a null title or a database fault all give an empty title.
        return guarded("") { db.taskDao().queryById(taskId)?.title ?: "" }
    }

    // ---- live-session recovery: one opaque blob in prefs ----

    override fun saveLive(json: String) {
        try {
            // apply() hands the write off asynchronously, so a following loadLive in the same
            // process still sees the new value.
            prefs().edit().putString(KEY_LIVE, json).apply()
        } catch (t: Throwable) {
            Log.w(TAG, "saveLive failed: ${t.message}", t)
        }
    }

    override fun loadLive(): String {
        return try {
            // An empty string stands for "no saved live session", both when the key is absent and
            // when reading fails.
            prefs().getString(KEY_LIVE, "") ?: ""
        } catch (t: Throwable) {
            Log.w(TAG, "loadLive failed: ${t.message}", t)
            ""
        }
    }

    override fun clearLive() {
        try {
            prefs().edit().remove(KEY_LIVE).apply()
        } catch (t: Throwable) {
            Log.w(TAG, "clearLive failed: ${t.message}", t)
        }
    }

    /**
     * The preferences are looked up by name on every call instead of being cached in a field.
     */
    private fun prefs(): SharedPreferences =
        appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * Being inline lets the block call suspend DAO functions from the suspend methods that use it;
     * any Throwable is logged and replaced by the fallback.
     */
    private inline fun <T> guarded(fallback: T, block: () -> T): T = try {
        block()
    } catch (t: Throwable) {
        Log.w(TAG, "db call failed: ${t.message}", t)
        fallback
    }

    private fun FocusSessionEntity.toRecord(): FocusRecord = FocusRecord(
        id = id,
        taskId = taskId,
        startAt = startAt,
        endAt = endAt,
        minutes = minutes,
        planMinutes = planMinutes,
        completed = completed == 1,
        reminderId = reminderId,
    )

    companion object {
        private const val TAG = "[FocusRepository]"
        const val PREF_NAME = "ordo_focus"
        const val KEY_LIVE = "live"

        @Volatile private var instance: FocusRepository? = null

        // Double-checked locking on the volatile field builds a single instance, always from the
        // application context rather than the context passed in.
        fun get(context: Context): FocusRepository =
            instance ?: synchronized(this) {
                instance ?: FocusRepository(OrdoDatabase.get(context.applicationContext), context.applicationContext)
                    .also { instance = it }
            }
    }
}
