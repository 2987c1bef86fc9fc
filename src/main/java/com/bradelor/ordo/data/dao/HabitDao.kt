/*
 * Room access for habit definitions and their per-day habit_logs rows. upsertLog replaces on
 * conflict, so logging the same key twice overwrites the row instead of failing. Deletion is
 * split: deleteHabit removes only the definition, so deleteLogsOfHabit must also run. Otherwise
 * sweepOrphanLogs later deletes logs whose habit_id matches no habit. listHabits binds
 * includeArchived as 1 or 0: true makes the first condition hold for every row, while false keeps
 * only archived = 0. Day ranges in the log queries are half-open, [fromDay, toDayExclusive), and
 * countRemindable counts only unarchived habits with remindMinutes above 0.
 */
package com.bradelor.ordo.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.bradelor.ordo.data.entity.HabitEntity
import com.bradelor.ordo.data.entity.HabitLogEntity

/** 习惯 DAO：习惯定义 + 习惯打卡记录 */
@Dao
interface HabitDao {

    // ---------- 习惯定义 ----------
    @Insert
    suspend fun insertHabit(e: HabitEntity): Long

    // 列表：默认隐藏已归档（archived=1）；includeArchived=true 时包含
    @Query("SELECT * FROM habits WHERE :includeArchived = 1 OR archived = 0 ORDER BY created_at ASC")
    suspend fun listHabits(includeArchived: Boolean): List<HabitEntity>

    /**
     * Returns null for an unknown id, for instance one already removed by deleteHabit, so a caller
     * editing a habit it loaded earlier must handle a missing row.
     */
    @Query("SELECT * FROM habits WHERE id = :id")
    suspend fun getHabit(id: Long): HabitEntity?

    // 全量更新
    @Query("UPDATE habits SET name = :name, target_freq = :freq, color = :color, remind_minutes = :remindMinutes, archived = :archived, created_at = :createdAt WHERE id = :id")
    suspend fun updateHabit(id: Long, name: String, freq: String, color: String, remindMinutes: Int, archived: Int, createdAt: Long): Int

    // 归档/取消归档一个习惯
    @Query("UPDATE habits SET archived = :archived WHERE id = :id")
    suspend fun setArchived(id: Long, archived: Boolean): Int

    // 仅写入该习惯对应的提醒 requestCode
    @Query("UPDATE habits SET reminder_id = :reminderId WHERE id = :id")
    suspend fun setReminderId(id: Long, reminderId: Int): Int

    // 删除习惯定义
    @Query("DELETE FROM habits WHERE id = :id")
    suspend fun deleteHabit(id: Long): Int

    // 删除该习惯的全部打卡记录
    @Query("DELETE FROM habit_logs WHERE habit_id = :id")
    suspend fun deleteLogsOfHabit(id: Long): Int

    // ---------- 习惯打卡记录 ----------
    // 标记某习惯在某天为已完成；重复打卡以 REPLACE 覆盖
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertLog(e: HabitLogEntity): Long

    // 取消某习惯在某天的打卡（按 habit_id+day 删除）
    @Query("DELETE FROM habit_logs WHERE habit_id = :habitId AND day_start = :dayStart")
    suspend fun deleteLog(habitId: Long, dayStart: Long): Int

    // 查询时间范围内的全部打卡记录（按日期升序便于聚合）
    @Query("SELECT * FROM habit_logs WHERE day_start >= :fromDay AND day_start < :toDayExclusive ORDER BY day_start ASC")
    suspend fun queryLogs(fromDay: Long, toDayExclusive: Long): List<HabitLogEntity>

    // 查询某习惯在时间范围内的打卡日期
    @Query("SELECT day_start FROM habit_logs WHERE habit_id = :habitId AND day_start >= :fromDay AND day_start < :toDayExclusive ORDER BY day_start ASC")
    suspend fun queryLogDays(habitId: Long, fromDay: Long, toDayExclusive: Long): List<Long>

    // 判断某习惯在某天是否已打卡
    @Query("SELECT COUNT(*) FROM habit_logs WHERE habit_id = :habitId AND day_start = :dayStart")
    suspend fun countLog(habitId: Long, dayStart: Long): Long

    // 未归档且设置了提醒的习惯数
    @Query("SELECT COUNT(*) FROM habits WHERE archived = 0 AND remind_minutes > 0")
    suspend fun countRemindable(): Long

    // 清理孤儿打卡记录：habit_id 指向已被删除的习惯的记录
    @Query("DELETE FROM habit_logs WHERE NOT EXISTS(SELECT 1 FROM habits WHERE habits.id = habit_logs.habit_id)")
    suspend fun sweepOrphanLogs(): Int
}
