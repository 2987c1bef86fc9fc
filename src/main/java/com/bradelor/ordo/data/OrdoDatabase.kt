/*
 * Declares the Room database with eleven entity tables and nine DAO accessors, and hands out one
 * shared instance. get builds it lazily, with the registered migrations and LegacySchemaGuard as
 * its callback.
 */
package com.bradelor.ordo.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.bradelor.ordo.data.dao.AnniversaryDao
import com.bradelor.ordo.data.dao.CategoryDao
import com.bradelor.ordo.data.dao.FocusDao
import com.bradelor.ordo.data.dao.HabitDao
import com.bradelor.ordo.data.dao.ReviewDao
import com.bradelor.ordo.data.dao.SubscriptionDao
import com.bradelor.ordo.data.dao.TagDao
import com.bradelor.ordo.data.dao.TaskDao
import com.bradelor.ordo.data.dao.TemplateDao
import com.bradelor.ordo.data.entity.AnniversaryEntity
import com.bradelor.ordo.data.entity.CategoryEntity
import com.bradelor.ordo.data.entity.FocusSessionEntity
import com.bradelor.ordo.data.entity.HabitEntity
import com.bradelor.ordo.data.entity.HabitLogEntity
import com.bradelor.ordo.data.entity.ReviewLogEntity
import com.bradelor.ordo.data.entity.SubscriptionEntity
import com.bradelor.ordo.data.entity.TagEntity
import com.bradelor.ordo.data.entity.TaskEntity
import com.bradelor.ordo.data.entity.TaskTagEntity
import com.bradelor.ordo.data.entity.TemplateEntity
import com.bradelor.ordo.data.migration.OrdoMigrations

/**
 * An older file is upgraded to version 5 through OrdoMigrations.ALL. With exportSchema off, no
 * schema JSON is written.
 */
@Database(
    entities = [TaskEntity::class, TagEntity::class, TaskTagEntity::class, HabitEntity::class,
        HabitLogEntity::class, FocusSessionEntity::class, TemplateEntity::class, AnniversaryEntity::class, CategoryEntity::class, SubscriptionEntity::class, ReviewLogEntity::class],
    version = 5,
    exportSchema = false
)
abstract class OrdoDatabase : RoomDatabase() {
    abstract fun taskDao(): TaskDao
    abstract fun tagDao(): TagDao
    abstract fun habitDao(): HabitDao
    abstract fun focusDao(): FocusDao
    abstract fun templateDao(): TemplateDao
    abstract fun anniversaryDao(): AnniversaryDao
    abstract fun categoryDao(): CategoryDao
    abstract fun subscriptionDao(): SubscriptionDao
    abstract fun reviewLogDao(): ReviewDao

    companion object {
        const val DB_NAME = "ordo.db"
        private const val TAG = "[OrdoDatabase]"

        @Volatile private var INSTANCE: OrdoDatabase? = null

        /**
         * The second null check inside synchronized keeps two threads that both saw null from
         * building two databases.
         */
        fun get(context: Context): OrdoDatabase =
            INSTANCE ?: synchronized(this) {
                // The application context is stored so the singleton does not hold on to an
                // Activity.
                INSTANCE ?: build(context.applicationContext).also { INSTANCE = it }
            }

        /**
         * No destructive fallback is set, so an upgrade can only follow the migrations.
         */
        private fun build(context: Context) =
            Room.databaseBuilder(context, OrdoDatabase::class.java, DB_NAME)
                .addMigrations(*OrdoMigrations.ALL)
                .addCallback(LegacySchemaGuard)
                .build()
    }
}
