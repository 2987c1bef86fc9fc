package com.bradelor.ordo.data

import android.util.Log
import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.data.dao.ReviewDao
import com.bradelor.ordo.data.dao.SubscriptionDao
import com.bradelor.ordo.data.dao.TaskDao
import com.bradelor.ordo.data.entity.ReviewLogEntity
import com.bradelor.ordo.data.entity.SubscriptionEntity
import com.bradelor.ordo.model.TaskCounts

class OrdoRepository(
    private val taskDao: TaskDao,
    private val subscriptionDao: SubscriptionDao,
    private val reviewDao: ReviewDao,
) {
    /**
     * A failed count also yields 0, indistinguishable from having no subscriptions.
     */
    suspend fun countSubscriptions(): Long = guarded(0L) {
        subscriptionDao.countSubscriptions()
    }

    suspend fun getSubscription(id: Long): SubscriptionEntity? = guarded(null) {
        subscriptionDao.getSubscription(id)
    }

    /**
     * Returns -1 on failure, so callers must treat -1 as "not inserted".
     */
    suspend fun createSubscription(item: SubscriptionEntity): Long = guarded(-1L) {
        subscriptionDao.insertSubscription(item)
    }

    suspend fun deleteSubscription(id: Long): Boolean {
        // Non-positive ids are rejected without touching the database; success means exactly one
        // row was removed.
        if (id <= 0L) return false
        return guarded(false) {
            subscriptionDao.deleteSubscription(id) == 1
        }
    }

    suspend fun markSubscriptionSynced(id: Long, lastSyncAt: Long, etag: String?): Boolean {
        if (id <= 0L) return false
        return guarded(false) {
            subscriptionDao.setSyncState(id, lastSyncAt, etag) == 1
        }
    }

    suspend fun queryAllNotes(): List<String> = guarded(emptyList()) {
        taskDao.queryAllForExport().map { it.note }
    }

    suspend fun hasReviewed(day: Long): Boolean {
        // Normalizing to start of day lets any timestamp within that day match the key that
        // insertReviewLog stores.
        val startOfDay = Dates.startOfDay(day)
        return guarded(false) {
            reviewDao.countOfDay(startOfDay) > 0
        }
    }

    suspend fun insertReviewLog(day: Long, note: String?, now: Long): Boolean {
        // Stored under the start-of-day key so hasReviewed and latestReviewLog find it for any
        // time that day.
        val startOfDay = Dates.startOfDay(day)
        return guarded(false) {
            reviewDao.insertLog(
                ReviewLogEntity(
                    day = startOfDay,
                    note = note,
                    createdAt = now,
                )
            ) > 0
        }
    }

    suspend fun latestReviewLog(day: Long): ReviewLogEntity? {
        val startOfDay = Dates.startOfDay(day)
        return guarded(null) {
            reviewDao.latestOfDay(startOfDay)
        }
    }

    // Runs the database call, logging any failure and returning the fallback instead.
    private inline fun <T> guarded(fallback: T, action: () -> T): T = try {
        action()
    } catch (e: Throwable) {
        Log.w(TAG, "db call failed: ${e.message}", e)
        fallback
    }

    private companion object {
        const val TAG = "[OrdoRepository]"
        val EMPTY_COUNTS = TaskCounts(0, 0, 0, 0, 0)
    }
}
