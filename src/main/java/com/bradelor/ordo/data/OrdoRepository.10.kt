package com.bradelor.ordo.data

import android.util.Log
import com.bradelor.ordo.data.dao.AnniversaryDao
import com.bradelor.ordo.data.dao.SubscriptionDao
import com.bradelor.ordo.data.dao.TemplateDao
import com.bradelor.ordo.data.entity.AnniversaryEntity
import com.bradelor.ordo.data.entity.SubscriptionEntity

// Suspending calls that wrap the template, anniversary and subscription DAOs, logging any
// database failure and returning a fallback value.
class OrdoRepository internal constructor(
    private val templateDao: TemplateDao,
    private val anniversaryDao: AnniversaryDao,
    private val subscriptionDao: SubscriptionDao,
) {
    private companion object {
        private const val TAG = "[OrdoRepository]"
    }

    // ── Templates ──
    suspend fun deleteTemplate(id: Long): Boolean = try {
        // A missing id removes no rows and gives false.
        templateDao.deleteTemplate(id) == 1
    } catch (e: Throwable) {
        Log.w(TAG, "db call failed: ${e.message}", e)
        false
    }
    /**
     * Sort orders start at 0. A null max (empty table) gives -1 + 1 = 0, and a max of 4 gives 5. A
     * failed query also yields 0.
     */
    suspend fun nextTemplateSortOrder(): Int = try {
        (templateDao.maxSortOrder() ?: -1) + 1
    } catch (e: Throwable) {
        Log.w(TAG, "db call failed: ${e.message}", e)
        0
    }

    // ── Anniversaries ──
    suspend fun listAnniversaries(): List<AnniversaryEntity> = try {
        anniversaryDao.listAnniversaries()
    } catch (e: Throwable) {
        Log.w(TAG, "db call failed: ${e.message}", e)
        emptyList()
    }
    suspend fun getAnniversary(id: Long): AnniversaryEntity? = try {
        // Null here means either no such row or a failed query.
        anniversaryDao.getAnniversary(id)
    } catch (e: Throwable) {
        Log.w(TAG, "db call failed: ${e.message}", e)
        null
    }
    /**
     * Returns -1 on failure, so callers must check for it before using the id.
     */
    suspend fun createAnniversary(item: AnniversaryEntity): Long = try {
        anniversaryDao.insertAnniversary(item)
    } catch (e: Throwable) {
        Log.w(TAG, "db call failed: ${e.message}", e)
        -1L
    }
    suspend fun updateAnniversary(item: AnniversaryEntity): Boolean = try {
        // An id of 0 or less returns false without touching the database.
        if (item.id <= 0L) {
            false
        } else {
            // True only when exactly one row changed.
            anniversaryDao.updateAnniversary(
                item.id,
                item.title,
                item.date,
                item.yearly,
                item.remindDays,
                item.createdAt,
                item.calendarType,
                item.lunarLeap,
            ) == 1
        }
    } catch (e: Throwable) {
        Log.w(TAG, "db call failed: ${e.message}", e)
        false
    }
    suspend fun deleteAnniversary(id: Long): Boolean = try {
        anniversaryDao.deleteAnniversary(id) == 1
    } catch (e: Throwable) {
        Log.w(TAG, "db call failed: ${e.message}", e)
        false
    }
    suspend fun setAnnivReminderId(id: Long, reminderId: Int): Boolean = try {
        anniversaryDao.setReminderId(id, reminderId) == 1
    } catch (e: Throwable) {
        Log.w(TAG, "db call failed: ${e.message}", e)
        false
    }
    /**
     * A failed count also returns 0, the same as an empty table.
     */
    suspend fun countAnniversaries(): Long = try {
        anniversaryDao.countAll()
    } catch (e: Throwable) {
        Log.w(TAG, "db call failed: ${e.message}", e)
        0L
    }

    // ── Subscriptions ──
    suspend fun listSubscriptions(): List<SubscriptionEntity> = try {
        subscriptionDao.listSubscriptions()
    } catch (e: Throwable) {
        Log.w(TAG, "db call failed: ${e.message}", e)
        emptyList()
    }
}
