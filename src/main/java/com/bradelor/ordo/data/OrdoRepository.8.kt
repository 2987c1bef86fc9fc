package com.bradelor.ordo.data

import android.util.Log
import androidx.room.withTransaction
import com.bradelor.ordo.data.dao.FocusDao
import com.bradelor.ordo.data.dao.HabitDao
import com.bradelor.ordo.data.entity.FocusSessionEntity
import com.bradelor.ordo.data.entity.HabitLogEntity

class OrdoRepository(
    private val db: OrdoDatabase,
    private val habitDao: HabitDao,
    private val focusDao: FocusDao
) {

    /**
     * False covers both a failed DB call and an id that matched no row.
     */
    suspend fun setHabitReminderId(id: Long, reminderId: Int): Boolean =
        runDb(false) { habitDao.setReminderId(id, reminderId) == 1 }

    suspend fun deleteHabit(id: Long): Boolean = runDb(false) {
        if (id <= 0) return@runDb false
        // Single transaction so logs and habit disappear together
        db.withTransaction {
            // Logs go first so none outlive their habit. If no habit row matches, this returns
            // false, yet the log deletion still commits.
            habitDao.deleteLogsOfHabit(id)
            habitDao.deleteHabit(id) == 1
        }
    }

    suspend fun isHabitDone(habitId: Long, dayStart: Long): Boolean =
        runDb(false) { habitDao.countLog(habitId, dayStart) > 0 }

    suspend fun setHabitLog(habitId: Long, dayStart: Long, done: Boolean, now: Long): Boolean =
        runDb(false) {
            if (habitId <= 0) return@runDb false
            if (done) {
                habitDao.upsertLog(HabitLogEntity(habitId, dayStart, now)) > 0
            } else {
                // Clearing is idempotent: it reports true even when no log existed for that day.
                habitDao.deleteLog(habitId, dayStart)
                true
            }
        }

    /**
     * The range is half-open: fromDay is included, toDayExclusive is not.
     */
    suspend fun queryHabitLogDays(habitId: Long, fromDay: Long, toDayExclusive: Long): List<Long> =
        runDb(emptyList()) { habitDao.queryLogDays(habitId, fromDay, toDayExclusive) }

    suspend fun queryHabitLogs(fromDay: Long, toDayExclusive: Long): List<HabitLogEntity> =
        runDb(emptyList()) { habitDao.queryLogs(fromDay, toDayExclusive) }

    /**
     * Returns -1 when the insert throws.
     */
    suspend fun insertFocusSession(session: FocusSessionEntity): Long =
        runDb(-1L) { focusDao.insertSession(session) }

    suspend fun setFocusReminderId(id: Long, reminderId: Int): Boolean =
        runDb(false) { focusDao.setReminderId(id, reminderId) == 1 }

    /** Run a DB block; on Throwable, log + return [on]. */
    private inline fun <T> runDb(on: T, block: () -> T): T =
        try { block() } catch (t: Throwable) { Log.w("[OrdoRepository]", "db call failed: ${t.message}", t); on }
}
