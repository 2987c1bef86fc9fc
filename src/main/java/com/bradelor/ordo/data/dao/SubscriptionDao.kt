/*
 * Room access for subscriptions, listed with the highest id first. setSyncState always overwrites
 * lastSyncAt but keeps the stored lastEtag when etag is null, so a sync that brings no tag records
 * the time and leaves the previous tag in place.
 */
package com.bradelor.ordo.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.bradelor.ordo.data.entity.SubscriptionEntity

/** 订阅源 DAO */
@Dao
interface SubscriptionDao {
    @Insert
    suspend fun insertSubscription(e: SubscriptionEntity): Long

    @Query("SELECT * FROM subscriptions ORDER BY id DESC")
    suspend fun listSubscriptions(): List<SubscriptionEntity>

    @Query("SELECT * FROM subscriptions WHERE id = :id")
    suspend fun getSubscription(id: Long): SubscriptionEntity?

    @Query("UPDATE subscriptions SET last_sync_at = :lastSyncAt, etag = CASE WHEN :etag IS NULL THEN etag ELSE :etag END WHERE id = :id")
    suspend fun setSyncState(id: Long, lastSyncAt: Long, etag: String?): Int

    @Query("DELETE FROM subscriptions WHERE id = :id")
    suspend fun deleteSubscription(id: Long): Int

    @Query("SELECT COUNT(*) FROM subscriptions")
    suspend fun countSubscriptions(): Long
}
