package com.bradelor.ordo.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.bradelor.ordo.data.entity.ReviewLogEntity

/** 回顾 DAO：每日回顾记录 */
@Dao
interface ReviewDao {

    // 写入一条回顾记录，返回自增id
    @Insert
    suspend fun insertLog(e: ReviewLogEntity): Long

    // 取当天最新一条回顾记录（如有多条取最近）
    @Query("SELECT * FROM review_logs WHERE day = :day ORDER BY created_at DESC LIMIT 1")
    suspend fun latestOfDay(day: Long): ReviewLogEntity?

    // 当天回顾记录条数（>0 表示今天已回顾过）
    @Query("SELECT COUNT(*) FROM review_logs WHERE day = :day")
    suspend fun countOfDay(day: Long): Long

    // 查询时间范围内的回顾记录（升序）
    @Query("SELECT * FROM review_logs WHERE day >= :startDay AND day <= :endDay ORDER BY day ASC")
    suspend fun listRange(startDay: Long, endDay: Long): List<ReviewLogEntity>
}
