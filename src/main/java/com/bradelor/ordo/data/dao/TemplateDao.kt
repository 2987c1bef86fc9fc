/*
 * Room access for templates, each a name plus a payload string, read in sort_order order.
 * insertTemplate replaces on conflict, so inserting an entity whose id already exists overwrites
 * that row instead of failing. Reordering goes through setSortOrder and renaming through
 * renameTemplate, and both also refresh updated_at.
 */
package com.bradelor.ordo.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.bradelor.ordo.data.entity.TemplateEntity

/** 事项模板 DAO */
@Dao
interface TemplateDao {

    // 插入后返回新 id
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTemplate(e: TemplateEntity): Long

    // 按 sort_order 升序列出全部模板
    @Query("SELECT * FROM templates ORDER BY sort_order ASC")
    suspend fun listTemplates(): List<TemplateEntity>

    @Query("SELECT * FROM templates WHERE id = :id")
    suspend fun getTemplate(id: Long): TemplateEntity?

    @Query("UPDATE templates SET name = :name, payload = :payload, sort_order = :sortOrder, updated_at = :updatedAt WHERE id = :id")
    suspend fun updateTemplate(id: Long, name: String, payload: String, sortOrder: Int, updatedAt: Long): Int

    /**
     * Nullable because MAX over an empty table yields NULL. For example, a new template placed at
     * (max ?: -1) + 1 gets 0 when it is the first.
     */
    @Query("SELECT MAX(sort_order) FROM templates")
    suspend fun maxSortOrder(): Int?

    @Query("SELECT COUNT(*) FROM templates")
    suspend fun countTemplates(): Long

    // 只改排序位置
    @Query("UPDATE templates SET sort_order = :sortOrder, updated_at = :updatedAt WHERE id = :id")
    suspend fun setSortOrder(id: Long, sortOrder: Int, updatedAt: Long): Int

    @Query("UPDATE templates SET name = :name, updated_at = :updatedAt WHERE id = :id")
    suspend fun renameTemplate(id: Long, name: String, updatedAt: Long): Int

    @Query("DELETE FROM templates WHERE id = :id")
    suspend fun deleteTemplate(id: Long): Int
}
