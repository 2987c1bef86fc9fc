/*
 * Room access for categories, read in sortOrder order, plus one write into the tasks table.
 * detachTasks moves every task in a category to categoryId 1. Calling it before deleteCategory
 * keeps tasks from pointing at a removed category, because deleteCategory alone leaves their
 * categoryId unchanged.
 */
package com.bradelor.ordo.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.bradelor.ordo.data.entity.CategoryEntity

/** 分类 DAO */
@Dao
interface CategoryDao {

    @Query("SELECT * FROM categories ORDER BY sort ASC")
    suspend fun listCategories(): List<CategoryEntity>

    @Query("SELECT * FROM categories WHERE id = :id")
    suspend fun getCategory(id: Long): CategoryEntity?

    @Insert
    suspend fun insertCategory(e: CategoryEntity): Long

    @Query("UPDATE categories SET name = :name WHERE id = :id")
    suspend fun renameCategory(id: Long, name: String): Int

    @Query("DELETE FROM categories WHERE id = :id")
    suspend fun deleteCategory(id: Long): Int

    // 把挂在该分类下的任务转回默认分类（categoryId = 1）
    @Query("UPDATE tasks SET category_id = 1 WHERE category_id = :categoryId")
    suspend fun detachTasks(categoryId: Long): Int

    /**
     * Highest sortOrder present; for example, orders 0, 1 and 3 give 3.
     */
    @Query("SELECT MAX(sort) FROM categories")
    suspend fun maxSort(): Int

    @Query("SELECT COUNT(*) FROM categories")
    suspend fun countCategories(): Long
}
