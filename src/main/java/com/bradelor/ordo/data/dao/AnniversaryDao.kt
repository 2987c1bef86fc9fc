/*
 * Room data access for the anniversaries table: insert, read one or all rows, rewrite every
 * editable column, store a reminder id, delete, and count. Every method suspends, so it must be
 * called from a coroutine. The Int results of update and delete are the number of rows changed,
 * which is 0 when the id is absent.
 */
package com.bradelor.ordo.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.bradelor.ordo.data.entity.AnniversaryEntity

/** 纪念日 DAO */
@Dao
interface AnniversaryDao {

    @Insert
    suspend fun insertAnniversary(e: AnniversaryEntity): Long

    /** 列出全部，按目标日期升序排 */
    @Query("SELECT * FROM anniversaries ORDER BY target_date ASC")
    suspend fun listAnniversaries(): List<AnniversaryEntity>

    /**
     * Returns null when no row has that id.
     */
    @Query("SELECT * FROM anniversaries WHERE id = :id")
    suspend fun getAnniversary(id: Long): AnniversaryEntity?

    @Query("UPDATE anniversaries SET title = :title, target_date = :date, yearly = :yearly, remind_days_before = :remindDays, created_at = :createdAt, calendar_type = :calendarType, lunar_leap = :lunarLeap WHERE id = :id")
    suspend fun updateAnniversary(id: Long, title: String, date: Long, yearly: Int, remindDays: Int, createdAt: Long, calendarType: Int, lunarLeap: Int): Int

    /**
     * Writes only reminderId, so a reminder can be attached after the row exists without rewriting
     * the other columns.
     */
    @Query("UPDATE anniversaries SET reminder_id = :reminderId WHERE id = :id")
    suspend fun setReminderId(id: Long, reminderId: Int): Int

    @Query("DELETE FROM anniversaries WHERE id = :id")
    suspend fun deleteAnniversary(id: Long): Int

    @Query("SELECT COUNT(*) FROM anniversaries")
    suspend fun countAll(): Long
}
