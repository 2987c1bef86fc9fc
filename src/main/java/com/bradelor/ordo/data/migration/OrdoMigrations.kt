/*
 * Defines the Room upgrade steps from schema version 1 to 5 and the ordered array that holds them.
 * Each step runs the SQL list from its matching OrdoSchemaV* builder, in list order. Steps 1→2,
 * 2→3 and 4→5 first call columnExists, so the builder can leave out any ADD COLUMN whose column is
 * already there, which SQLite would reject.
 */
package com.bradelor.ordo.data.migration

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/** 统一管理所有数据库迁移。 */
object OrdoMigrations {
    val MIGRATION_1_2 = object : Migration(1, 2) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // When category_id already exists, only the ALTER is skipped; the table, index, seed
            // and backfill still run.
            val hasCategoryId = columnExists(db, "tasks", "category_id")
            OrdoSchemaV2.statements(hasCategoryId).forEach { db.execSQL(it) }
        }
    }

    val MIGRATION_2_3 = object : Migration(2, 3) {
        override fun migrate(db: SupportSQLiteDatabase) {
            val hasStartAt = columnExists(db, "tasks", "start_at")
            OrdoSchemaV3.statements(hasStartAt).forEach { db.execSQL(it) }
        }
    }

    val MIGRATION_3_4 = object : Migration(3, 4) {
        override fun migrate(db: SupportSQLiteDatabase) {
            OrdoSchemaV4.statements().forEach { db.execSQL(it) }
        }
    }

    val MIGRATION_4_5 = object : Migration(4, 5) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Six probes on two tables are gathered in one flags object, from which OrdoSchemaV5
            // builds its statements.
            val flags = OrdoSchemaV5.ColumnFlags(
                annivHasCalendarType = columnExists(db, "anniversaries", "calendar_type"),
                annivHasLunarLeap = columnExists(db, "anniversaries", "lunar_leap"),
                focusHasKind = columnExists(db, "focus_sessions", "kind"),
                focusHasStartedAt = columnExists(db, "focus_sessions", "started_at"),
                focusHasEndedAt = columnExists(db, "focus_sessions", "ended_at"),
                focusHasCreatedAt = columnExists(db, "focus_sessions", "created_at"),
            )
            OrdoSchemaV5.statements(flags).forEach { db.execSQL(it) }
        }
    }

    /**
     * Room chains steps by their start and end versions, so upgrading a version 2 database runs
     * 2→3, 3→4, then 4→5.
     */
    val ALL = arrayOf(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5)
}
