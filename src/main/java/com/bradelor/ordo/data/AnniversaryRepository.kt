/*
 * Wraps the anniversary DAO so that callers get domain Anniv values and never see a database
 * exception. Each DAO call runs through guarded, which logs the failure and returns a fallback
 * (null, -1, false or an empty list). Reads convert rows with toAnniv, and create converts with
 * toEntity; both clamp remind days and normalize the flag fields. One repository per process is
 * built lazily from the application context.
 */
package com.bradelor.ordo.data

import android.content.Context
import android.util.Log
import com.bradelor.ordo.core.Anniv
import com.bradelor.ordo.core.clampRemindDays
import com.bradelor.ordo.data.dao.AnniversaryDao
import com.bradelor.ordo.data.entity.AnniversaryEntity

class AnniversaryRepository private constructor(private val db: OrdoDatabase) {
    private val dao: AnniversaryDao = db.anniversaryDao()

    suspend fun listAnnivs(): List<Anniv> = guarded(emptyList()) {
        // Rows whose date is not positive are dropped, matching the check that create applies.
        dao.listAnniversaries()
            .filter { it.date > 0L }
            .map { it.toAnniv() }
    }

    suspend fun get(id: Long): Anniv? {
        if (id <= 0L) return null
        return guarded(null) { dao.getAnniversary(id)?.toAnniv() }
    }

    suspend fun create(a: Anniv): Long {
        if (a.date <= 0L) {
            Log.w(TAG, "create refused: date <= 0")
            return -1L
        }
        // toEntity stores id 0 for a non-positive id and always sets reminderId to -1. The call
        // yields the DAO's insert result, or -1 on refusal or failure.
        return guarded(-1L) { dao.insertAnniversary(a.toEntity()) }
    }

    suspend fun update(a: Anniv): Boolean {
        if (a.id <= 0L) return false
        return guarded(false) {
            // True only when exactly one row changed. reminderId is not passed here; this
            // repository writes it only through setReminderId.
            dao.updateAnniversary(
                id = a.id,
                title = a.title,
                date = a.date,
                yearly = if (a.yearly) 1 else 0,
                remindDays = a.remindDays,
                createdAt = a.createdAt,
                calendarType = normalizedCalendarType(a.calendarType),
                lunarLeap = normalizedLeap(a.lunarLeap)
            ) == 1
        }
    }

    suspend fun delete(id: Long): Boolean {
        if (id <= 0L) return false
        return guarded(false) {
            dao.deleteAnniversary(id)
            // Success is judged by re-reading the row rather than by the delete result, so an id
            // that was already absent also returns true.
            dao.getAnniversary(id) == null   // 真的没了
        }
    }

    suspend fun setReminderId(id: Long, reminderId: Int): Boolean {
        if (id <= 0L) return false
        return guarded(false) { dao.setReminderId(id, reminderId) == 1 }
    }

    /**
     * -1 marks a failure, keeping it distinct from an empty table's 0.
     */
    suspend fun countAll(): Long = guarded(-1L) { dao.countAll() }

    /** 执行 block；任何异常记日志后返回 fallback。 */
    private inline fun <T> guarded(fallback: T, block: () -> T): T {
        return try {
            block()
        } catch (t: Throwable) {
            Log.w(TAG, "db call failed: ${t.message}", t)
            fallback
        }
    }

    private fun AnniversaryEntity.toAnniv(): Anniv = Anniv(
        id = id,
        title = title,
        date = date,
        yearly = yearly == 1,
        remindDays = clampRemindDays(remindDays),
        // createdAt 非正时用 id 兜底，不让 0 透到上层。
        createdAt = if (createdAt > 0L) createdAt else id,
        reminderId = reminderId,
        // 非 1 一律归 0。
        calendarType = normalizedCalendarType(calendarType),
        lunarLeap = normalizedLeap(lunarLeap)
    )

    private fun Anniv.toEntity(): AnniversaryEntity = AnniversaryEntity(
        id = if (id > 0L) id else 0L,
        title = title,
        date = date,
        yearly = if (yearly) 1 else 0,
        remindDays = clampRemindDays(remindDays),
        // createdAt 非正时存 0，否则透传原值。
        createdAt = if (createdAt > 0L) createdAt else 0L,
        reminderId = -1,
        calendarType = normalizedCalendarType(calendarType),
        lunarLeap = normalizedLeap(lunarLeap)
    )

    /**
     * Only 1 survives; for example, 2 or -1 becomes 0.
     */
    private fun normalizedCalendarType(raw: Int): Int = if (raw == 1) 1 else 0

    private fun normalizedLeap(raw: Int): Int = if (raw == 1) 1 else 0

    companion object {
        private const val TAG = "[AnnivRepository]"

        @Volatile
        private var instance: AnniversaryRepository? = null

        fun get(context: Context): AnniversaryRepository {
            // The volatile field is read first without the lock and checked again inside it, so
            // two threads racing on the first call still build only one repository.
            return instance ?: synchronized(this) {
                instance ?: run {
                    // Only the application context reaches the database, so the singleton holds no
                    // shorter-lived context passed by the caller.
                    val app = context.applicationContext
                    val db = OrdoDatabase.get(app)
                    val repo = AnniversaryRepository(db)
                    instance = repo
                    repo
                }
            }
        }
    }
}
