package com.bradelor.ordo.data

import android.util.Log
import androidx.room.withTransaction
import com.bradelor.ordo.data.dao.CategoryDao
import com.bradelor.ordo.data.dao.HabitDao
import com.bradelor.ordo.data.entity.HabitEntity
import com.bradelor.ordo.data.entity.toTaskCategory
import com.bradelor.ordo.model.isDuplicateCategoryName
import com.bradelor.ordo.model.isValidCategoryName
import com.bradelor.ordo.model.normalizeCategoryName

// Each operation runs a Room call inside a suspend function and logs any failure,
// returning a safe default.
class OrdoRepository(
    private val db: OrdoDatabase,
    private val categoryDao: CategoryDao,
    private val habitDao: HabitDao,
) {

    suspend fun renameCategory(id: Long, rawName: String): Boolean = runCatching {
        if (id <= 0) return@runCatching false
        if (!isValidCategoryName(rawName)) return@runCatching false
        // The duplicate check and the stored value both use the normalized name.
        val normalized = normalizeCategoryName(rawName)
        // The category being renamed is left out, so keeping its own name is not counted as a
        // duplicate.
        val others = categoryDao.listCategories().map { it.toTaskCategory() }
            .filter { it.id != id }
        if (isDuplicateCategoryName(others, normalized)) return@runCatching false
        // This is true only when exactly one row changed, so an unknown id gives false.
        categoryDao.renameCategory(id, normalized) == 1
    }.onFailure { Log.w(TAG, "db call failed: ${it.message}", it) }.getOrDefault(false)

    /** Detaches the category's tasks and deletes it in one transaction. */
    suspend fun deleteCategory(id: Long): Boolean = runCatching {
        if (id <= 0) return@runCatching false
        // Detaching tasks before the delete means no task still points at a removed category, and
        // a thrown error rolls back both steps.
        db.withTransaction {
            categoryDao.detachTasks(id)
            categoryDao.deleteCategory(id) == 1
        }
    }.onFailure { Log.w(TAG, "db call failed: ${it.message}", it) }.getOrDefault(false)

    suspend fun listHabits(includeArchived: Boolean): List<HabitEntity> = runCatching {
        habitDao.listHabits(includeArchived)
    }.onFailure { Log.w(TAG, "db call failed: ${it.message}", it) }.getOrDefault(emptyList())

    /**
     * A missing habit and a failed query both return null.
     */
    suspend fun getHabit(id: Long): HabitEntity? = runCatching {
        habitDao.getHabit(id)
    }.onFailure { Log.w(TAG, "db call failed: ${it.message}", it) }.getOrNull()

    /**
     * -1 stands for a failed insert.
     */
    suspend fun createHabit(habit: HabitEntity): Long = runCatching {
        habitDao.insertHabit(habit)
    }.onFailure { Log.w(TAG, "db call failed: ${it.message}", it) }.getOrDefault(-1L)

    suspend fun updateHabit(habit: HabitEntity): Boolean = runCatching {
        if (habit.id <= 0) return@runCatching false
        habitDao.updateHabit(
            habit.id, habit.name, habit.freq, habit.color,
            habit.remindMinutes, habit.archived, habit.createdAt,
        ) == 1
    }.onFailure { Log.w(TAG, "db call failed: ${it.message}", it) }.getOrDefault(false)

    /** Toggles archive state without touching createdAt. */
    suspend fun setHabitArchived(id: Long, archived: Boolean): Boolean = runCatching {
        habitDao.setArchived(id, archived) == 1
    }.onFailure { Log.w(TAG, "db call failed: ${it.message}", it) }.getOrDefault(false)

    companion object {
        private const val TAG = "[OrdoRepository]"
    }
}
