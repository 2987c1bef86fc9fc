/*
 * Room access for focus_sessions, filtered by endAt for time windows and by taskId for per-task
 * sums. In every totals query, sessions counts only rows with completed = 1, while minutes sums
 * the minutes of all matching rows. When nothing matches, COALESCE still yields 0 and 0. Windows are half-open (endAt >=
 * from and < toExclusive), so back-to-back windows never count a session twice. countSession above
 * 0 means that task already has a row with that startAt, which lets a caller skip a repeated
 * insert.
 */
package com.bradelor.ordo.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.bradelor.ordo.data.entity.FocusSessionEntity

/** 专注 DAO：专注记录 */
@Dao
interface FocusDao {

    @Insert
    suspend fun insertSession(e: FocusSessionEntity): Long

    /**
     * 区间完成情况统计：返回 FocusTotalsRow(sessions, minutes)。
     * sessions 仅看正常完成（completed=1）；minutes = SUM(minutes)。
     */
    @Query("SELECT COUNT(CASE WHEN completed = 1 THEN 1 END) AS sessions, COALESCE(SUM(minutes), 0) AS minutes FROM focus_sessions WHERE end_at >= :from AND end_at < :toExclusive")
    suspend fun totalsBetween(from: Long, toExclusive: Long): FocusTotalsRow

    /**
     * 区间内正常完成数 + 总时长，口径与 totalsBetween 相同。
     */
    @Query("SELECT COUNT(CASE WHEN completed = 1 THEN 1 END) AS sessions, COALESCE(SUM(minutes), 0) AS minutes FROM focus_sessions WHERE end_at >= :from AND end_at < :toExclusive")
    suspend fun completedTotalsBetween(from: Long, toExclusive: Long): FocusTotalsRow

    /** 查询区间内全部记录（最近在前）。 */
    @Query("SELECT * FROM focus_sessions WHERE end_at >= :from AND end_at < :toExclusive ORDER BY end_at DESC")
    suspend fun queryRange(from: Long, toExclusive: Long): List<FocusSessionEntity>

    /**
     * 某任务累计：返回 FocusTotalsRow(sessions, minutes)。
     * 与区间版口径一致：仅看正常完成（completed=1）；总时长 = SUM(minutes)。
     */
    @Query("SELECT COUNT(CASE WHEN completed = 1 THEN 1 END) AS sessions, COALESCE(SUM(minutes), 0) AS minutes FROM focus_sessions WHERE task_id = :taskId")
    suspend fun totalsOfTask(taskId: Long): FocusTotalsRow

    /** 防重入：是否已存在同任务同 startAt 的记录。 */
    @Query("SELECT COUNT(*) FROM focus_sessions WHERE task_id = :taskId AND start_at = :startAt")
    suspend fun countSession(taskId: Long, startAt: Long): Long

    /** 仅写入排定提醒的系统 requestCode。 */
    @Query("UPDATE focus_sessions SET reminder_id = :reminderId WHERE id = :id")
    suspend fun setReminderId(id: Long, reminderId: Int): Int
}
