package com.bradelor.ordo.data

import android.util.Log
import com.bradelor.ordo.data.dao.FocusDao
import com.bradelor.ordo.data.dao.FocusTotalsRow
import com.bradelor.ordo.data.dao.TemplateDao
import com.bradelor.ordo.data.entity.FocusSessionEntity
import com.bradelor.ordo.data.entity.TemplateEntity

// Suspend database queries for focus sessions and templates.
// Each call logs a failure and returns a fallback value.
class OrdoRepository(
    private val focusDao: FocusDao,
    private val templateDao: TemplateDao
) {

    suspend fun queryFocusRange(from: Long, toExclusive: Long): List<FocusSessionEntity> =
        try {
            focusDao.queryRange(from, toExclusive)
        } catch (e: Throwable) {
            Log.w("[OrdoRepository]", "db call failed: " + e.message, e)
            emptyList()
        }

    /**
     * Null means either no totals row or a failed query, and callers cannot tell which.
     */
    suspend fun focusTotalsBetween(from: Long, toExclusive: Long): FocusTotalsRow? =
        try {
            focusDao.totalsBetween(from, toExclusive)
        } catch (e: Throwable) {
            Log.w("[OrdoRepository]", "db call failed: " + e.message, e)
            null
        }

    suspend fun focusTotalsOfTask(taskId: Long): FocusTotalsRow? =
        try {
            focusDao.totalsOfTask(taskId)
        } catch (e: Throwable) {
            Log.w("[OrdoRepository]", "db call failed: " + e.message, e)
            null
        }

    /**
     * Any count above zero means present, so duplicate rows still give true. A failure gives
     * false, the same as no session.
     */
    suspend fun hasFocusSession(taskId: Long, startAt: Long): Boolean =
        try {
            focusDao.countSession(taskId, startAt) > 0
        } catch (e: Throwable) {
            Log.w("[OrdoRepository]", "db call failed: " + e.message, e)
            false
        }

    /**
     * A failure returns 0L, the same value as an empty table.
     */
    suspend fun countTemplates(): Long =
        try {
            templateDao.countTemplates()
        } catch (e: Throwable) {
            Log.w("[OrdoRepository]", "db call failed: " + e.message, e)
            0L
        }

    suspend fun listTemplates(): List<TemplateEntity> =
        try {
            templateDao.listTemplates()
        } catch (e: Throwable) {
            Log.w("[OrdoRepository]", "db call failed: " + e.message, e)
            emptyList()
        }

    suspend fun getTemplate(id: Long): TemplateEntity? =
        try {
            templateDao.getTemplate(id)
        } catch (e: Throwable) {
            Log.w("[OrdoRepository]", "db call failed: " + e.message, e)
            null
        }

    /**
     * A failed insert returns -1L instead of a row id, so check the result before using it as a
     * template id.
     */
    suspend fun insertTemplate(template: TemplateEntity): Long =
        try {
            templateDao.insertTemplate(template)
        } catch (e: Throwable) {
            Log.w("[OrdoRepository]", "db call failed: " + e.message, e)
            -1L
        }

    suspend fun renameTemplate(id: Long, name: String, updatedAt: Long): Boolean =
        try {
            // True only when exactly one row changed. A missing id and a database failure both
            // give false.
            templateDao.renameTemplate(id, name, updatedAt) == 1
        } catch (e: Throwable) {
            Log.w("[OrdoRepository]", "db call failed: " + e.message, e)
            false
        }

    suspend fun updateTemplate(
        id: Long,
        name: String,
        payload: String,
        sortOrder: Int,
        updatedAt: Long
    ): Boolean =
        try {
            // As with renameTemplate, only exactly one changed row gives true.
            templateDao.updateTemplate(id, name, payload, sortOrder, updatedAt) == 1
        } catch (e: Throwable) {
            Log.w("[OrdoRepository]", "db call failed: " + e.message, e)
            false
        }

}
