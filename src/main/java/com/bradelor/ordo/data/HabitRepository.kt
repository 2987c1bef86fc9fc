/*
 * Keeps habits and their daily check-in logs on top of the Room DAO from OrdoDatabase, turning
 * entities into model objects and back. Most methods are a single DAO call whose row count or
 * rowid is turned into a result. deleteHabit runs its two deletes inside one transaction.
 * todaySummary combines listHabits and queryLogs with the core helpers isHabitDone and
 * computeHabitStreak to build the per-habit view for today.
 */
package com.bradelor.ordo.data

import android.util.Log
import androidx.room.withTransaction
import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.core.computeHabitStreak
import com.bradelor.ordo.core.isHabitDone
import com.bradelor.ordo.data.entity.HabitLogEntity
import com.bradelor.ordo.model.Habit
import com.bradelor.ordo.model.HabitLog
import com.bradelor.ordo.model.HabitTodayItem

/**
 * 習慣 + 打卡 記録のリポジトリ。
 *
 * 失敗しても例外を上位へ伝播させず、ログを出して既定値（空リスト / false / -1 / 0 / null）を返す。
 */
class HabitRepository(private val database: OrdoDatabase) {

    /**
     * This getter has no backing field, so each use calls database.habitDao() again.
     */
    private val dao get() = database.habitDao()

    // ---- 習慣 CRUD ----

    suspend fun listHabits(includeArchived: Boolean): List<Habit> = try {
        // 並び順: アーカイブ済みを後ろに → created_at → id
        dao.listHabits(includeArchived).map { it.toHabit() }
            .sortedWith(compareBy({ if (it.archived) 1 else 0 }, { it.createdAt }, { it.id }))
    } catch (e: Throwable) {
        Log.w(TAG, "listHabits failed", e)
        emptyList()
    }

    suspend fun getHabit(id: Long): Habit? = try {
        dao.getHabit(id)?.toHabit()
    } catch (e: Throwable) {
        Log.w(TAG, "getHabit failed: id=$id", e)
        null
    }

    /** @return 挿入行の rowid。失敗時は -1 */
    suspend fun createHabit(habit: Habit): Long = try {
        dao.insertHabit(habit.toEntity())
    } catch (e: Throwable) {
        Log.w(TAG, "createHabit failed", e)
        -1L
    }

    /** @return 更新された行があったか */
    suspend fun updateHabit(habit: Habit): Boolean = try {
        // Archived is stored as 1 or 0, and createdAt is written back too. If no row has this id,
        // the count is 0 and the method returns false.
        dao.updateHabit(
            id = habit.id, name = habit.name, freq = habit.freq, color = habit.color,
            remindMinutes = habit.remindMinutes, archived = if (habit.archived) 1 else 0,
            createdAt = habit.createdAt
        ) > 0
    } catch (e: Throwable) {
        Log.w(TAG, "updateHabit failed: id=${habit.id}", e)
        false
    }

    // アーカイブ / 復元。
    suspend fun setArchived(id: Long, archived: Boolean): Boolean = try {
        dao.setArchived(id, archived) > 0
    } catch (e: Throwable) {
        Log.w(TAG, "setArchived failed: id=$id", e)
        false
    }

    /**
     * 習慣とその打卡を 1 トランザクションで削除する。
     * @return 習慣行を削除できたか
     */
    suspend fun deleteHabit(id: Long): Boolean = try {
        // withTransaction returns the value of its last expression, which is the row count from
        // deleteHabit. Logs are deleted first, and both deletes roll back together on failure. For
        // an id with no habit row, its logs are still removed but the method returns false.
        database.withTransaction {
            dao.deleteLogsOfHabit(id)
            dao.deleteHabit(id)
        } > 0
    } catch (e: Throwable) {
        Log.w(TAG, "deleteHabit failed: id=$id", e)
        false
    }

    suspend fun setReminderId(id: Long, reminderId: Int): Boolean = try {
        dao.setReminderId(id, reminderId) > 0
    } catch (e: Throwable) {
        Log.w(TAG, "setReminderId failed: id=$id", e)
        false
    }

    // ---- 打卡 ----

    /** @return 指定日に打卡があるか */
    suspend fun isDone(habitId: Long, dayStart: Long): Boolean = try {
        dao.countLog(habitId, dayStart) > 0
    } catch (e: Throwable) {
        Log.w(TAG, "isDone failed: habitId=$habitId", e)
        false
    }

    /**
     * 打卡の ON/OFF。ON は既に打卡があればそのまま成功、無ければ追加する。
     * OFF は削除する（削除件数が 0 でも成功）。
     */
    suspend fun setLog(habitId: Long, dayStart: Long, done: Boolean, now: Long): Boolean = try {
        if (done) {
            // Counting first means an existing log keeps its original doneAt instead of being
            // overwritten with now.
            if (dao.countLog(habitId, dayStart) > 0) true
            else dao.upsertLog(HabitLogEntity(habitId, dayStart, now)) > 0L
        } else {
            // Every row count, including 0, passes this check, so only an exception makes the
            // result false.
            dao.deleteLog(habitId, dayStart) >= 0
        }
    } catch (e: Throwable) {
        Log.w(TAG, "setLog failed: habitId=$habitId day=$dayStart", e)
        false
    }

    /** 指定習慣の打卡日一覧（fromDay <= day < toDayExclusive） */
    suspend fun queryLogDays(habitId: Long, fromDay: Long, toDayExclusive: Long): List<Long> = try {
        dao.queryLogDays(habitId, fromDay, toDayExclusive)
    } catch (e: Throwable) {
        Log.w(TAG, "queryLogDays failed: habitId=$habitId", e)
        emptyList()
    }

    /** 全習慣の打卡（fromDay <= day < toDayExclusive） */
    suspend fun queryLogs(fromDay: Long, toDayExclusive: Long): List<HabitLog> = try {
        dao.queryLogs(fromDay, toDayExclusive).map { HabitLog(it.habitId, it.dayStart, it.doneAt) }
    } catch (e: Throwable) {
        Log.w(TAG, "queryLogs failed", e)
        emptyList()
    }

    /**
     * 未アーカイブの各習慣について、今日達成済みか・連続日数を返す。
     */
    suspend fun todaySummary(now: Long): List<HabitTodayItem> { return try {
        // Log days are keyed by day start, so now is brought to the same key before comparing.
        val today = Dates.startOfDay(now)
        val habits = listHabits(includeArchived = false)
        // This return leaves the function from inside the try, so no log query runs. Errors in
        // listHabits or queryLogs are already caught there and show up here as empty lists.
        if (habits.isEmpty()) return emptyList()

        // 全習慣の打卡を 1 クエリで取得し、習慣ごとに日付をまとめる
        val logs = queryLogs(Dates.addDays(today, -STREAK_WINDOW_DAYS * 7), Dates.addDays(today, 1))
        // The query above covers 3660 × 7 = 25,620 days back, and its exclusive end of today + 1
        // includes today. Habits with no logs in that span get no key here.
        val logsByHabit = logs.groupBy({ it.habitId }, { it.dayStart })

        habits.map { habit ->
            val days = logsByHabit[habit.id].orEmpty()
            // Both done and streak are computed from the same day list and the same today.
            HabitTodayItem(
                id = habit.id, name = habit.name, color = habit.color, freq = habit.freq,
                done = isHabitDone(days, today),
                streak = computeHabitStreak(habit.freq, days, today)
            )
        }
    } catch (e: Throwable) {
        Log.w(TAG, "todaySummary failed", e)
        emptyList()
    } }

    suspend fun countRemindable(): Int = try {
        // The DAO count is narrowed to Int here.
        dao.countRemindable().toInt()
    } catch (e: Throwable) {
        Log.w(TAG, "countRemindable failed", e)
        0
    }

    /**
     * 存在しない習慣に属する打卡を削除する。
     */
    suspend fun sweepOrphanLogs(): Int = try {
        dao.sweepOrphanLogs()
    } catch (e: Throwable) {
        Log.w(TAG, "sweepOrphanLogs failed", e)
        0
    }

    /**
     * STREAK_WINDOW_DAYS (3660) is read only by todaySummary, which multiplies it by 7.
     */
    private companion object {
        const val TAG = "[HabitRepository]"

        /** 連続計算の評価窓（日単位） */
        const val STREAK_WINDOW_DAYS = 10 * 366L
    }
}
