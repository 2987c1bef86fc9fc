@file:JvmName("OrdoMigrationsKt")

package com.bradelor.ordo.data.migration

import androidx.sqlite.db.SupportSQLiteDatabase

/** PRAGMA table_info 检查列是否存在——迁移中通用的前置守卫。 */
internal fun columnExists(db: SupportSQLiteDatabase, table: String, column: String): Boolean =
    runCatching {
        // An unknown table gives no rows and any thrown error becomes false, so both read as the
        // column being absent.
        db.query("PRAGMA table_info(\"$table\")").use { cursor ->
            val nameIdx = cursor.getColumnIndex("name")
            var found = false
            while (cursor.moveToNext()) {
                if (nameIdx >= 0 && cursor.getString(nameIdx) == column) {
                    found = true
                    break
                }
            }
            found
        }
    }.getOrDefault(false)
